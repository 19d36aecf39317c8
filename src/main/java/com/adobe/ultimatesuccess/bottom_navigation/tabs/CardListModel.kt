/*
 * Holds one card's name, Int icon value, Compose color and description text.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.graphics.Color

data class CardListModel (
    val cardName : String,
    val cardIcon : Int,
    val cardColor : Color,
    val conentDescription : String
)
