/*
 * Sets the accessibility content description that screen readers announce for the server build
 * selector, as a reusable semantics lambda.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

object ServerBuildDropdownDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The text is a fixed English literal, not a string resource, so it is not localized.
        semantics.contentDescription = "Select a Server Build from dropdown list"
    }
}
