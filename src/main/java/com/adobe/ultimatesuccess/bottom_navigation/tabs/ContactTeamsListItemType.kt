/*
 * Maps a list index to a content type: it reads items at that index, then returns null.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

internal class ContactTeamsListItemType(private val items: List<AdobeTeamMembersListModel>) :
    Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
