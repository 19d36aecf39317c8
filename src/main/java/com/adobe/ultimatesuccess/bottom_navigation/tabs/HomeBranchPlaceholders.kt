/*
 * PLACEHOLDER until branch `home` lands: getOrganiztionIDFromString is HomeScreen.kt's (:1147),
 * which compiles there; this copy only lets StatusScreen compile on branch `pages`. Delete this
 * file when merging `home`.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

fun getOrganiztionIDFromString(fullOrgID: String): String {
    if (fullOrgID.isBlank()) return ""
    return fullOrgID.split("@").firstOrNull() ?: ""
}
