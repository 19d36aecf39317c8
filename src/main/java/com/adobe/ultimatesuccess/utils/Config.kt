package com.adobe.ultimatesuccess.utils

import android.content.Context
import org.json.JSONObject

/**
 * The app's addresses and constants. Every server address comes from the setting "serverUrl" in
 * the asset csdk_config.json, read once by load() when the app starts.
 */
object Config {
    private var serverUrl = ""

    fun load(context: Context) {
        val json = context.assets.open("csdk_config.json").bufferedReader().use { it.readText() }
        serverUrl = JSONObject(json).getString("serverUrl").trimEnd('/')
    }

    /** Base URL of the case, metadata, attachment, organization, identity and status services. */
    val BASE_URL: String get() = "$serverUrl/"

    /** Base URL of the account-team feed (GetExlSupportLaunchContactsDataTask). */
    val SNAP_API: String get() = "$serverUrl/snap/"

    /** The account-team feed's own API token, not the user's. */
    const val SNAP_API_ACCESS_TOKEN = "snap-feed-token"

    /** When false, Home asks for a fixed test organization's account team. */
    const val IS_PRODUCTION = true

    val GOTO_COMMUNITY: String get() = "$serverUrl/pages/community"
    val STATUS_PROACTIVE_NOTIFICATION: String get() = "$serverUrl/pages/status-notifications"
    val STATUS_SUBSCRIPTION: String get() = "$serverUrl/pages/status-subscription/"
    val INNER_CIRCLE_URL: String get() = "$serverUrl/pages/inner-circle"
    val CHAT_URL: String get() = "$serverUrl/pages/chat"
    val STAGE_EXPERIENCE_LEAGUE: String get() = "$serverUrl/pages/experience-league"

    /** The account page that "Update Personal Information" opens through a jump token. */
    val ACCOUNT_PROFILE: String get() = "$serverUrl/pages/account"

    /** Where About's static pages (privacy policy, notices) are found. */
    val EXAMPLE_CORP_PAGES: String get() = "$serverUrl/pages/examplecorp"

    const val FEEDBACK_EMAIL = "feedback@ultimatesuccess.example"
}
