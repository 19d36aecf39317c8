/*
 * Click handler for a single start time dropdown option.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState

internal class StartTimeSelected(
    private val startTime: String,
    private val selectedStartTime: MutableState<String>,
    private val startTimeExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Writing MutableState makes any composable reading it recompose with the new time.
        selectedStartTime.value = startTime
        startTimeExpanded.value = false
    }
}
