/*
 * Callback that opens the menu by setting the shared expanded flag true.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState

internal class ExpandMenuLambda(private val expanded: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expanded.value = true
    }
}
