/*
 * Sets a fixed content description for screen readers on the semantics block it is applied to,
 * labelling the home screen subheading.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object HomeScreenSubheadingSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "My Ultimate Success Team - Subheading"
    }
}
