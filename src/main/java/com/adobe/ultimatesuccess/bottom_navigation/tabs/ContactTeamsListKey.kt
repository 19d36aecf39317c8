/*
 * Turns a key function taking an index and an item into an index-only lookup by first fetching the
 * item from items.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

internal class ContactTeamsListKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<AdobeTeamMembersListModel>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
