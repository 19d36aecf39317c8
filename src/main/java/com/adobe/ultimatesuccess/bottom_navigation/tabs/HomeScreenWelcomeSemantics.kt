/*
 * Sets the accessibility content description for the Welcome to Ultimate Success subheading, in
 * the shape of a Modifier.semantics block that screen readers announce.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object HomeScreenWelcomeSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Welcome to Ultimate Success - Subheading"
    }
}
