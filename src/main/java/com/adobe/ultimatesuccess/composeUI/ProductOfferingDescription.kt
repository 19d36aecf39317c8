/*
 * Sets a fixed accessibility content description for the product offering dropdown when passed as
 * a semantics block.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object ProductOfferingDescription {
    operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Select a Product Offering from dropdown list"

    }
}
