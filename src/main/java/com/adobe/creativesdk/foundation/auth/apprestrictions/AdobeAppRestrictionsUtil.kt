/*
 * Reads the device's managed app restrictions into the shared auth manager, keeps them current,
 * and reports them to analytics. readAndListenForAppRestrictions reads once. Only when a bundle
 * comes back does it copy the values into the auth manager and register a receiver that repeats
 * the same read-and-copy on every restrictions-changed broadcast. Read failures are logged and
 * sent as an error event on the analytics executor rather than thrown to the caller.
 * submitBusinessAuthStateToAnalyticsIfConfigured later reads back the keys and values that the
 * copy step stored in the auth manager.
 */
package com.adobe.creativesdk.foundation.auth.apprestrictions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.os.Bundle
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility class for reading app restrictions configured for an organization (managed apps).
 */
internal object AdobeAppRestrictionsUtil {

    const val TAG = "AdobeAppRestrictionsUtil"

    /**
     * Read the app restrictions configured on the device and then register to get real-time changes via a broadcast receiver.
     */
    fun readAndListenForAppRestrictions(appContext: Context) {
        val restrictionsManager = appContext.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        try {
            val appRestrictions = restrictionsManager.applicationRestrictions
            // A null bundle skips both the cache update and the receiver registration, so in that
            // case later restriction changes are not observed.
            if (appRestrictions != null) {
                updateAuthRestrictionsInMemoryCache(appRestrictions)
                registerForRestrictionsChangedEvent(appContext, restrictionsManager)
            }
        } catch(ex: RuntimeException) {
            // Only RuntimeException is caught here, and the auth manager keeps whatever values it
            // held before the failed read.
            AdobeLogger.log(Level.ERROR, TAG, "Failed to getApplicationRestrictions", ex)
            // The error event is built and sent on the analytics executor, so the calling thread
            // does not do the tracking work.
            AdobeCSDKFoundation.getAnalyticsExecutorService().execute {
                val trackingEvent = AdobeAnalyticsETSAuthEvent("auth.manageddevice")
                trackingEvent.trackError("APP_RESTRICTIONS_FAILURE", "Failed to read app restrictions: ${ex.message}")
                trackingEvent.endAndTrackEvent()
            }
        }
    }

    /**
     * Register for a broadcast whenever the admin changes the app restrictions on a device.
     */
    private fun registerForRestrictionsChangedEvent(appContext: Context, restrictionsManager: RestrictionsManager) {
        val filterIntent = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        // The receiver ignores the intent's contents and re-reads the whole bundle through the
        // captured restrictionsManager on each broadcast.
        appContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                AdobeLogger.log(Level.DEBUG, TAG, "Received app restrictions change event")
                try {
                    val appRestrictions = restrictionsManager.applicationRestrictions
                    // This mirrors the startup path: a null bundle leaves the cached values
                    // unchanged, and a failed read is logged and tracked the same way.
                    if (appRestrictions != null) {
                        updateAuthRestrictionsInMemoryCache(appRestrictions)
                    }
                } catch(ex: RuntimeException) {
                    AdobeLogger.log(Level.ERROR, TAG, "Failed to getApplicationRestrictions", ex)
                    AdobeCSDKFoundation.getAnalyticsExecutorService().execute {
                        val trackingEvent = AdobeAnalyticsETSAuthEvent("auth.manageddevice")
                        trackingEvent.trackError("APP_RESTRICTIONS_FAILURE", "Failed to read app restrictions: ${ex.message}")
                        trackingEvent.endAndTrackEvent()
                    }
                }
            }

        }, filterIntent)
    }

    /**
     * Update cache in the auth manager with app restrictions.
     */
    internal fun updateAuthRestrictionsInMemoryCache(appRestrictions: Bundle?) {
        // Every call overwrites all five fields on the shared auth manager, so a key the admin
        // removed falls back to its default instead of keeping its old value.
        if (appRestrictions != null) {
            val authManager = AdobeAuthManager.sharedAuthManager()
            // store keys configured by admin for app state tracking
            authManager.allAdminConfiguredKeys = appRestrictions.keySet()
            // update the auth manager with the app restrictions configs
            authManager.shouldDisableSignupOnSusi = appRestrictions.getBoolean(AdobeAppRestrictionKeys.KEY_DISABLE_SIGNUP.key, AdobeAppRestrictionKeys.KEY_DISABLE_SIGNUP.defaultValue)
            authManager.shouldRestrictLoginToOrgUsers = appRestrictions.getBoolean(AdobeAppRestrictionKeys.KEY_ORG_USER_RESTRICTION.key, AdobeAppRestrictionKeys.KEY_ORG_USER_RESTRICTION.defaultValue)
            // Blank entries are dropped and the rest are lowercased, so ["Google", " ", "Apple"]
            // becomes ["google", "apple"]. If the key is missing, the field is set to null.
            val enabledSocialLoginProviders = appRestrictions.getCharSequenceArray(AdobeAppRestrictionKeys.KEY_ENABLED_SOCIAL_PROVIDERS.key)
                ?.filter { it.isNotBlank() }
                ?.map { it.toString().lowercase(Locale.ROOT) }
            authManager.adminEnabledSocialProviders = enabledSocialLoginProviders
            authManager.enterpriseDomainForLogin = appRestrictions.getString(AdobeAppRestrictionKeys.KEY_LOGIN_DOMAIN.key, AdobeAppRestrictionKeys.KEY_LOGIN_DOMAIN.defaultValue)
        }
    }

    /**
     * Track business auth state on application startup.
     */
    @JvmStatic
    fun submitBusinessAuthStateToAnalyticsIfConfigured() {
        // This work runs asynchronously on the analytics executor, so the event may be sent after
        // this call returns.
        AdobeCSDKFoundation.getAnalyticsExecutorService().execute {
            // generate business auth state
            val authManager = AdobeAuthManager.sharedAuthManager()
            val appSpecificAuthState = authManager.getAllAdminConfiguredKeys()
            // No event is sent when the admin configured no keys.
            if (appSpecificAuthState != null && appSpecificAuthState.isNotEmpty()) {
                val trackingEvent = AdobeAnalyticsETSAuthEvent("auth.manageddevice")
                val authStateJson = JSONObject()
                // Each key reports its cached value only if the admin set it, and "N/A" otherwise.
                // Booleans are sent as 1 or 0, so a disable_sign_up value of true becomes 1.
                authStateJson.put(AdobeAppRestrictionKeys.KEY_DISABLE_SIGNUP.key, if (appSpecificAuthState.contains(AdobeAppRestrictionKeys.KEY_DISABLE_SIGNUP.key)) authManager.shouldDisableSignupOnSusi().toInt() else "N/A")
                authStateJson.put(AdobeAppRestrictionKeys.KEY_ORG_USER_RESTRICTION.key, if (appSpecificAuthState.contains(AdobeAppRestrictionKeys.KEY_ORG_USER_RESTRICTION.key)) authManager.shouldRestrictLoginToOrgUsers().toInt() else "N/A")
                authStateJson.put(AdobeAppRestrictionKeys.KEY_LOGIN_DOMAIN.key, if (appSpecificAuthState.contains(AdobeAppRestrictionKeys.KEY_LOGIN_DOMAIN.key)) authManager.getEnterpriseDomainForLogin() else "N/A")
                // The provider list is sent as a JSON array of the lowercased names stored by the
                // update step.
                authStateJson.put(AdobeAppRestrictionKeys.KEY_ENABLED_SOCIAL_PROVIDERS.key, if (appSpecificAuthState.contains(AdobeAppRestrictionKeys.KEY_ENABLED_SOCIAL_PROVIDERS.key)) JSONArray(authManager.getAdminEnabledSocialProviders()) else "N/A")
                trackingEvent.trackValue(authStateJson.toString())
                trackingEvent.endAndTrackEvent()
            }
        }
    }

    /**
     * Converts a flag into the 1 or 0 form used in the analytics JSON.
     */
    private fun Boolean.toInt(): Int {
        return if (this) 1 else 0
    }
}
