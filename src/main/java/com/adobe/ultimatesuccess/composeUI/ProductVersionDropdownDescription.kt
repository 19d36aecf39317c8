/*
 * Sets the accessibility content description that screen readers announce for the product version
 * selector, as a reusable semantics lambda.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

object ProductVersionDropdownDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The text is a fixed English literal, not a string resource, so it is not localized.
        semantics.contentDescription = "Select a Product Version from dropdown list"
    }
}
