/*
 * Immutable record of one team member's display strings, including a color held as text.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

data class AdobeTeamMembersListModel(
    val name: String,
    val shortName: String,
    val title: String,
    val subText: String,
    val email: String,
    val cirCularColor: String
)
