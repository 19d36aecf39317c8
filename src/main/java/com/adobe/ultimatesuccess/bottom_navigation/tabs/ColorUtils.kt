package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.graphics.Color

/** "#rrggbb" (or "#aarrggbb") to a Compose colour. */
fun hexStringToColor(color: String): Color = Color(android.graphics.Color.parseColor(color))
