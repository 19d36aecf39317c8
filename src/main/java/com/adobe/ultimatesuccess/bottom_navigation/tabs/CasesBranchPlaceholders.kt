/*
 * PLACEHOLDER until branch `cases` lands: the Cases tab is built there (CasesScreenKt.kt). It only
 * keeps NavigationScreens compiling on branch `home`. Delete this file when merging `cases`.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun CasesScreen(navHostController: NavHostController) {
}
