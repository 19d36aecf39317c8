/*
 * Handles dismissal of a success alert: it hides the alert by clearing shared state, then pops the
 * navigation back stack.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class ShowSuccessAlertDismissAction(private val navHostController: NavHostController, private val showAlert: MutableState<Boolean>) {
    operator fun invoke() {
        showAlert.value = false
        navHostController.popBackStack()
    }
}
