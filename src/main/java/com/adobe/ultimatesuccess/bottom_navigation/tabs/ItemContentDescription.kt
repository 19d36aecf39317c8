package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlin.jvm.internal.Lambda

// Function to set up content description for semantics of a specific list item
class ItemContentDescription(
    private val itemPosition: Int, // The position of the item in the list
    private val totalItems: Int,   // Total number of items in the list
) : Lambda<Unit>(1),
    Function1<SemanticsPropertyReceiver, Unit> {
    /**
     * The position is printed as given, so position 2 of 5 reads "Item 2 of 5"; no one-based shift
     * is applied.
     */
    override operator fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        // Set up the content description to provide information about the item's position
        semanticsPropertyReceiver.contentDescription = "Item $itemPosition of $totalItems"
    }
}
