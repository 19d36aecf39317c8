/*
 * Maps a list index to a lazy-list key by calling the given key function with both the index and
 * the item at that index.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

class HomeScreenItemKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
