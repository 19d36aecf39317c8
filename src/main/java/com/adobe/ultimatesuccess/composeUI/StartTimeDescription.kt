/*
 * Singleton semantics block giving the start time dropdown a fixed accessibility content
 * description for screen readers.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object StartTimeDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Start time from dropdown list"
    }
}
