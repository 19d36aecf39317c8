/*
 * Click handler for one server build entry: it copies that build's display value and id into
 * shared Compose state, then closes the menu.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState

import com.adobe.ultimatesuccess.model.ServerBuild

class ServerBuildItemClick(
    private val serverBuild: ServerBuild,
    private val selectedServerBuildState: MutableState<String>,
    private val selectedServerBuildIDState: MutableState<String>,
    private val serverBuildExpandedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Both labels and ids are stored as strings, so composables that read these states recompose
     * with the new selection.
     */
    override fun invoke() {
        selectedServerBuildState.value = serverBuild.value
        selectedServerBuildIDState.value = serverBuild.id
        // Setting the shared expanded flag to false collapses the list once a choice is made.
        serverBuildExpandedState.value = false
    }
}
