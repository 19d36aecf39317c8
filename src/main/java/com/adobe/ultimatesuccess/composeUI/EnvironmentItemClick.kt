/*
 * Click handler for one environment entry: it copies that entry's display value and id into shared
 * Compose state, then closes the menu.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState

import com.adobe.ultimatesuccess.model.Environments

class EnvironmentItemClick(
    private val environment: Environments,
    private val selectedEnvironmentState: MutableState<String>,
    private val selectedEnvironmentIDState: MutableState<String>,
    private val environmentExpandedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Both labels and ids are stored as strings, so composables that read these states recompose
     * with the new selection.
     */
    override fun invoke() {
        selectedEnvironmentState.value = environment.value
        selectedEnvironmentIDState.value = environment.id
        // Setting the shared expanded flag to false collapses the list once a choice is made.
        environmentExpandedState.value = false
    }
}
