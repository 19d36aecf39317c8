package com.adobe.ultimatesuccess.composeUI

/** One tab of the case details screen. */
data class TabItem(val title: String)
