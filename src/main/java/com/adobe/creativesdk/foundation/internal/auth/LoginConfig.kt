/*
 * Decides which social sign-in providers to offer and renders them as a JSON array string. The
 * list given to setSupportedProviders is held in this singleton and is combined with the
 * admin-enabled list from AdobeAuthManager each time getSocialProvidersJsonString runs.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.content.Context
import com.adobe.creativesdk.foundation.internal.ConfigManager
import com.google.gson.JsonObject

object LoginConfig {
    private val supportedProviders:MutableList<String> = mutableListOf()

    internal fun setSupportedProviders(providers: List<String>){
        supportedProviders.clear()
        supportedProviders.addAll(providers)
    }

    private fun getLoginConfigJson(context: Context): JsonObject? {
        val configManager = ConfigManager.getInstance(context)
        val jsonObjectConfig: JsonObject? =  configManager.getConfig(context)

        return jsonObjectConfig?.getAsJsonObject("loginConfig")
    }

    fun getSocialProvidersJsonString(): String? {
        val adminEnabledSocialProviders: List<CharSequence>? = AdobeAuthManager.sharedAuthManager().getAdminEnabledSocialProviders()
        // An admin list that exists but is empty overrides everything and yields an empty array,
        // whereas a null admin list falls through to the rules below.
        if(adminEnabledSocialProviders != null && adminEnabledSocialProviders.isEmpty()){
            // if empty list, then return empty list
            return "[]"
        }
        //Logic to get adminConfiguredSocialProviders
        val socialProviders: Collection<CharSequence>? = when {
            adminEnabledSocialProviders == null && supportedProviders.isEmpty()-> null
            // When both lists are non-empty, only providers in both are kept: admin [a, b] with
            // supported [b, c] gives [b], returned as ["b"].
            adminEnabledSocialProviders?.isNotEmpty() == true && supportedProviders.isNotEmpty() -> adminEnabledSocialProviders?.intersect(supportedProviders.toSet())
            // Here the admin list is null, so the supported list is used as is; the else branch is
            // reached only when the admin list is non-empty and the supported list is empty.
            supportedProviders.isNotEmpty() -> supportedProviders
            else -> adminEnabledSocialProviders
        }

        socialProviders?.let {
            // An empty intersection also ends here, and the method returns null rather than an
            // empty array.
            if (it.isNotEmpty()) {
                return it.joinToString(prefix = "[", postfix = "]", separator = ",") { provider -> "\"$provider\"" }
            }
        }
        //returning null when there are no social providers to show
        return null
    }

}
