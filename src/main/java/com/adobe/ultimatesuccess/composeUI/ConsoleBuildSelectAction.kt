/*
 * Copies one console build's value and id into shared Compose state and closes the dropdown, so an
 * instance serves as a menu item's click handler.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState
import com.adobe.ultimatesuccess.model.ConsoleBuild

internal class ConsoleBuildSelectAction(private val consoleBuild: ConsoleBuild, private val selectedConsoleBuild: MutableState<String>, private val selectedConsoleBuildId: MutableState<String>, private val consoleBuildExpanded: MutableState<Boolean>) {
    operator fun invoke() {
        selectedConsoleBuild.value = consoleBuild.value
        selectedConsoleBuildId.value = consoleBuild.id
        // Collapses the menu only after both selections are written.
        consoleBuildExpanded.value = false
    }
}
