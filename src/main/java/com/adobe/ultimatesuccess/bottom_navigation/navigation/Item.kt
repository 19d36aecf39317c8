package com.adobe.ultimatesuccess.bottom_navigation.navigation

import androidx.compose.ui.graphics.vector.ImageVector

// The Item class represents a navigation item with a path, title, and optional icon
open class Item(
    val path: String,          // The path string used for routing in navigation
    val title: String,     // The display title of the navigation item
    val icon: ImageVector?     // The icon associated with the navigation item
)
