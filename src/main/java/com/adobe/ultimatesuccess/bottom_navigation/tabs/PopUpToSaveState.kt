package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.navigation.PopUpToBuilder
import kotlin.jvm.internal.Lambda

// Custom function to set up the save state in popUpTo
object PopUpToSaveState : Lambda<Unit>(1), Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpToBuilder: PopUpToBuilder) {
        // Popped destinations keep their saved state for a later restoreState.
        popUpToBuilder.saveState = true
    }
}
