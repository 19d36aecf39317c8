/*
 * Sets the accessibility content description that screen readers announce for the project
 * selector, as a reusable semantics lambda.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

object ProjectDropdownDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The text is a fixed English literal, not a string resource, so it is not localized.
        semantics.contentDescription = "Select a Project from dropdown list"
    }
}
