package com.adobe.ultimatesuccess.bottom_navigation.tabs

import kotlin.jvm.internal.Lambda

// Function that looks up the item at a given index in the list and yields null for it
class ItemPlaceholderLambda(
    private val items: List<Any?>, // The list of items to look up
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Always returns null
        items[index]
        // An index outside items still throws before null is returned.
        return null
    }
}
