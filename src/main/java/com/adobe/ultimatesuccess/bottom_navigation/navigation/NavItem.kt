package com.adobe.ultimatesuccess.bottom_navigation.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List

// The NavItem class represents a sealed hierarchy of navigation items used in the app.
sealed class NavItem {

    // Defines a navigation item for the "Web" screen with its path and title.
    object Web : Item(
        path = NavPath.WEB_VIEWS.toString(),
        title = NavTitle.WEB_VIEWS,
        icon = null
    )


    // Defines a navigation item for the "WebStaticUrls" screen with its path and title.
    object WebStaticUrls : Item(
        path = NavPath.WEB_STATIC_URLS.toString(),
        title = NavTitle.WEB_STATIC_URLS,
        icon = null
    )

// Defines a navigation item for the "About" screen with its path and title.
    object About : Item(
        path = NavPath.ABOUT.toString(),
        title = NavTitle.ABOUT,
        icon = null
    )

    // Defines a navigation item for the "Profile" screen with its path and title.
    object Profile : Item(
        path = NavPath.PROFILE.toString(),
        title = NavTitle.PROFILE,
        icon = null
    )

    // Defines a navigation item for the "Home" screen with its path, title, and icon.
    object Home : Item(
        path = NavPath.HOME.toString(),
        title = NavTitle.HOME,
        icon = Icons.Default.Home
    )

    // Defines a navigation item for the "Contact" screen with its path, title, and icon.
    object Contact : Item(
        path = NavPath.CONTACT.toString(),
        title = NavTitle.CONTACT,
        icon = Icons.Default.AccountCircle
    )

    // Defines a navigation item for the "Cases" screen with its path, title, and icon.
    object Cases : Item(
        path = NavPath.CASES.toString(),
        title = NavTitle.CASES,
        icon = Icons.Default.List
    )

    // Defines a navigation item for the "Status" screen with its path, title, and icon.
    object Status : Item(
        path = NavPath.STATUS.toString(),
        title = NavTitle.STATUS,
        icon = Icons.Default.CheckCircle
    )

}
