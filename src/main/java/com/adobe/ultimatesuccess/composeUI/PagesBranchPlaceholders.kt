/*
 * PLACEHOLDER until branch `pages` lands: About (AboutScreen.kt) and the Inner Circle page
 * (InnerCircleLoadUrls.kt) compile there. Only keeps NavigationScreens compiling on branch `home`.
 * Delete this file when merging `pages`.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun AboutScreen(navHostController: NavHostController, updateUrl: (url: String) -> Unit) {
}

@Composable
fun InnerCircleLoadUrls(navController: NavHostController) {
}
