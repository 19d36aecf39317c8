package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key

internal class FocusTabLambda(private val focusManager: FocusManager) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down moves focus, so one Tab press moves once (Shift+Tab to the left); other keys
        // and key-up pass through unconsumed.
        return if (event.key == Key.Tab && event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            focusManager.moveFocus(if (event.isShiftPressed) FocusDirection.Left else FocusDirection.Right)
            true
        } else {
            false
        }
    }
}
