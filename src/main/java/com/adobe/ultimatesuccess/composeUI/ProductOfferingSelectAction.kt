/*
 * Stores the chosen product offering's value and id in shared Compose state, then closes the
 * dropdown, so an instance acts as a menu item's click handler.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.runtime.MutableState
import com.adobe.ultimatesuccess.model.Components

internal class ProductOfferingSelectAction(private val productoffering: Components, private val selectedProductOffering: MutableState<String>, private val selectedProductOfferingId: MutableState<String>, private val productOfferingExpanded: MutableState<Boolean>) {
    operator fun invoke() {
        // Value and id are written together so the shown text and its identifier stay matched.
        selectedProductOffering.value = productoffering.value
        selectedProductOfferingId.value = productoffering.id
        productOfferingExpanded.value = false

    }
}
