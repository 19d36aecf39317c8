package com.adobe.ultimatesuccess.bottom_navigation.tabs

import kotlin.jvm.internal.Lambda

// Function to retrieve a specific key for the item at a given index in the list
class ItemKeyLambda(
    private val key: (index: Int, item: Any?) -> Any?, // Function to retrieve the key
    private val items: List<Any?>, // The list of items for which keys are to be retrieved
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside items throws before key runs; key receives both the index and the item.
     */
    override operator fun invoke(invokeFunctionIndex: Int): Any? {
        // Retrieve the key for the item at the given index using the provided key function
        return key(invokeFunctionIndex, items[invokeFunctionIndex])
    }
}
