/*
 * Keyboard action callback that moves focus rightward to the neighboring focusable element
 * whenever the action key fires.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal class FocusNextLambda(private val focusManager: FocusManager) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.moveFocus(FocusDirection.Right)
    }
}
