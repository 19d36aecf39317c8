/*
 * Click handler for a single end time dropdown option.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState

internal class EndTimeSelected(
    private val endTime: String,
    private val selectedEndTime: MutableState<String>,
    private val endTimeExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedEndTime.value = endTime
        // Collapses the dropdown after the choice is stored.
        endTimeExpanded.value = false
    }
}
