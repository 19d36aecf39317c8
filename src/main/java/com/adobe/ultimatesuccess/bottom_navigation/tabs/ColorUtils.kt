package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.graphics.Color

/**
 * The Compose colour of a "#rrggbb" (or "#aarrggbb") string, e.g. "#0265DC".
 */
fun hexStringToColor(hex: String): Color = Color(android.graphics.Color.parseColor(hex))
