/*
 * Callback that stores each new text value into the shared case number state.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState

internal class CaseNumberChangeLambda(private val caseNumber: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        caseNumber.value = value
    }
}
