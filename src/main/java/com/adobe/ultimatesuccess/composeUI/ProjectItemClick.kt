/*
 * Click handler for one project entry: it copies that project's display value and id into shared
 * Compose state, then closes the menu.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState

import com.adobe.ultimatesuccess.model.Project

class ProjectItemClick(
    private val project: Project,
    private val selectedProjectState: MutableState<String>,
    private val selectedProjectIDState: MutableState<String>,
    private val projectExpandedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Both labels and ids are stored as strings, so composables that read these states recompose
     * with the new selection.
     */
    override fun invoke() {
        selectedProjectState.value = project.value
        selectedProjectIDState.value = project.id
        // Setting the shared expanded flag to false collapses the list once a choice is made.
        projectExpandedState.value = false
    }
}
