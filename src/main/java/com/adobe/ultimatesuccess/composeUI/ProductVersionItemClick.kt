/*
 * Click handler for one product version entry: it copies that version's display value and id into
 * shared Compose state, then closes the menu.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState

import com.adobe.ultimatesuccess.model.Version

class ProductVersionItemClick(
    private val productVersion: Version,
    private val selectedProductVersionState: MutableState<String>,
    private val selectedProductVersionIDState: MutableState<String>,
    private val productExpandedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Both labels and ids are stored as strings, so composables that read these states recompose
     * with the new selection.
     */
    override fun invoke() {
        selectedProductVersionState.value = productVersion.value
        selectedProductVersionIDState.value = productVersion.id
        // Setting the shared expanded flag to false collapses the list once a choice is made.
        productExpandedState.value = false
    }
}
