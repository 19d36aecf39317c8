/*
 * Builds a case search screen as a top-aligned column: a header with its back button enabled, then
 * the content from the no-argument overload.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

@Composable
fun CaseSearch(navHostController: NavHostController) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HeaderView(navHostController = navHostController, isBackBtn = true)
        // This resolves to the no-argument overload below, because no controller is passed, so it
        // is not a recursive call.
        CaseSearch()
    }
}

@Composable
fun CaseSearch() {
}
