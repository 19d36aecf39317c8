/*
 * Groups constant org id, auth token and base URL strings; the URL ends in a slash.
 */
package com.adobe.ultimatesuccess.common

object Stag_SNAP_API {
    const val ORG_ID = "YOUR_ORG_ID"
    const val AUTH_TOKEN = "YOUR_AUTH_TOKEN"
    const val SNAP_API =
        "https://elastic.snaplogic.com/api/1/rest/slsched/feed/Adobe-Dev/WWCC_GlobalSupportOps/PerformanceManagement/"
}
