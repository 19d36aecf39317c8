/*
 * Singleton semantics block that gives an element a fixed accessibility content description, which
 * screen readers announce for it.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object SemanticsDescriptionLambda : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "All your cases, in one place. - Heading"
    }
}
