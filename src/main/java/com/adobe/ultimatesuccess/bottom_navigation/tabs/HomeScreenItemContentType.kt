package com.adobe.ultimatesuccess.bottom_navigation.tabs

class HomeScreenItemContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    // Reads the item at the index; every item shares the same null content type.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws IndexOutOfBoundsException here before null is
        // returned.
        items[index]
        return null
    }
}
