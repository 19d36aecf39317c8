/*
 * Exercises several small SDK jobs under Robolectric: the data usage notice screen, managed app
 * restrictions, login analytics listeners, the saved last login, email masking, the device id and
 * the config asset. Tests that wait on asynchronous work poll with waitUntil, which idles the main
 * looper between checks so callbacks posted there can run. The notice test starts the local server
 * and turns analytics reporting on so its events reach AnalyticsService. Tests that change shared
 * state, such as the auth manager's observer, the restrictions bundle, the config path or the
 * ConfigManager instance, reset it in a finally block so later tests start from the shipped setup.
 */
package com.adobe.creativesdk.foundation

import android.app.Application
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.ConfigManager
import com.adobe.creativesdk.foundation.internal.analytics.AnalyticsErrorData
import com.adobe.creativesdk.foundation.internal.analytics.CSDKAnalyticsData
import com.adobe.creativesdk.foundation.internal.analytics.ImsAnalyticsData
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsEventListener
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeDataUsageNoticeActivity
import com.adobe.creativesdk.foundation.internal.auth.AdobeDataUsageNoticeViewListDialogFragment
import com.adobe.creativesdk.foundation.internal.auth.LastLoginDataManager
import com.adobe.creativesdk.foundation.internal.auth.UserData
import com.adobe.creativesdk.foundation.internal.auth.UserDataCallback
import com.adobe.creativesdk.foundation.internal.utils.EmailObfuscator
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsManager
import java.security.MessageDigest
import java.util.Locale
import localserver.AnalyticsService
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The SDK's smaller jobs: data usage notice, app restrictions, login analytics, last login, device id, config. */
@RunWith(AndroidJUnit4::class)
class SdkSmallJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s in all, idling the main looper after each
     * sleep so posted callbacks can change the condition. The closing assertTrue checks once more,
     * so a condition that turns true on the last idle still passes.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", condition())
    }

    /**
     * Selects recorded events whose content.id is the notice tag, a semicolon, then the default
     * locale's language code; for example, tag X under an English default locale gives X;en.
     */
    private fun privacyEvents(notice: String) = AnalyticsService.events().map { it.asJsonObject }
        .filter { it.get("content.id")?.asString == "$notice;${Locale.getDefault().language}" }

    @Test
    fun dataUsageNoticeIgnoresBackAndReportsTheConsentOnContinue() {
        LocalServer.start()
        var dismissed = 0
        // Kept so the finally block can give the shared manager back the observer it had before
        // this test.
        val unset = AdobeAuthManager.sharedAuthManager().currentDataUsageNoticeDialogObserver
        AdobeAuthManager.sharedAuthManager().currentDataUsageNoticeDialogObserver =
            object : AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver {
                override fun dataUsageNoticeDismissed() { dismissed++ }
            }
        val analytics = AdobeAnalyticsManager.getInstance()
        // Without reporting enabled, no privacy events would reach the service. It is turned off
        // again in finally.
        analytics.enableAnalyticsReporting()
        val intent = Intent(app, AdobeDataUsageNoticeActivity::class.java)
            .putExtra("LEGAL_CONSENT_LAYOUT", android.R.layout.simple_list_item_1)
        try {
            ActivityScenario.launch<AdobeDataUsageNoticeActivity>(intent).use { scenario ->
                scenario.onActivity { activity ->
                    assertTrue(activity.findViewById<View>(android.R.id.text1) != null)
                    // Back is ignored and the activity stays open. Only the continue button
                    // finishes it, and it tells the observer exactly once.
                    activity.onBackPressedDispatcher.onBackPressed()
                    assertFalse(activity.isFinishing)
                    activity.findViewById<View>(R.id.adobe_csdk_data_usage_notice_continue)!!.performClick()
                    assertEquals(1, dismissed)
                    assertTrue(activity.isFinishing)
                }
            }
            // Continue produces two events under the first notice tag. Their subtypes are checked
            // after the finally block.
            waitUntil { privacyEvents("mb1B;ve2").size == 2 }
        } finally {
            analytics.disableAnalyticsReporting()
            AdobeAuthManager.sharedAuthManager().currentDataUsageNoticeDialogObserver = unset
        }
        assertEquals(setOf("continue", "preference"), privacyEvents("mb1B;ve2").map { it.get("event.subtype").asString }.toSet())
        // The second tag's opt-in and opt-out values are polled separately, since these events
        // also arrive asynchronously.
        waitUntil { privacyEvents("mb2B;ve1").map { it.get("event.value").asString }.containsAll(listOf("optIn", "optOut")) }
    }

    @Test
    fun dataUsageNoticeOpensWithoutExtrasOrObserverAndContinueClosesIt() {
        // With no consent-layout extra, the default layout still has a continue button that
        // finishes the activity.
        ActivityScenario.launch(AdobeDataUsageNoticeActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.findViewById<View>(R.id.adobe_csdk_data_usage_notice_continue)!!.performClick()
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test
    fun appRestrictionsReadAtStartFollowChangesAtRuntime() {
        val authManager = AdobeAuthManager.sharedAuthManager()
        val restrictions = shadowOf(app.getSystemService(RestrictionsManager::class.java))
        // Restrictions set before initialization are read when the SDK starts. org_users_only is
        // on, and disable_sign_up is absent, so it reads as off.
        restrictions.setApplicationRestrictions(Bundle().apply { putBoolean("org_users_only", true) })
        AdobeCSDKFoundation.initializeCSDKFoundation(app)
        assertTrue(authManager.shouldRestrictLoginToOrgUsers())
        assertFalse(authManager.shouldDisableSignupOnSusi())
        // The new bundle replaces the old one whole, so org_users_only falls back to false. The
        // three provider entries come out as two lowercased names, because the blank entry is
        // dropped.
        restrictions.setApplicationRestrictions(Bundle().apply {
            putBoolean("disable_sign_up", true)
            putCharSequenceArray("enabled_social_providers", arrayOf("Google", " ", "apple"))
            putString("login_domain", "example.com")
        })
        // Changes are picked up through the restrictions-changed broadcast, whose receiver runs
        // when the main looper is idled.
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertTrue(authManager.shouldDisableSignupOnSusi())
            assertFalse(authManager.shouldRestrictLoginToOrgUsers())
            assertEquals(listOf("google", "apple"), authManager.adminEnabledSocialProviders)
            assertEquals("example.com", authManager.enterpriseDomainForLogin)
        } finally {
            // An empty bundle is broadcast so later tests run unrestricted. The provider list then
            // reads as null, not as an empty list.
            restrictions.setApplicationRestrictions(Bundle())
            app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNull(authManager.adminEnabledSocialProviders)
    }

    @Test
    fun loginAnalyticsReachListenersUntilRemoved() {
        val heard = mutableListOf<Any>()
        val listener = object : LoginAnalyticsEventListener {
            override fun onImsEvent(result: ImsAnalyticsData) { heard.add(result) }
            override fun onCSDKEvent(result: CSDKAnalyticsData) { heard.add(result) }
            override fun onLoginError(result: AnalyticsErrorData) { heard.add(result) }
        }
        // Only events sent between addListener and removeListener arrive, and in the order they
        // were sent; the CSDK event sent after removal is absent. The list comparison works only
        // if these data classes compare by value.
        LoginAnalyticsManager.addListener(listener)
        LoginAnalyticsManager.notifySusiEvents(ImsAnalyticsData("IMS", "login"))
        LoginAnalyticsManager.notifyError(AnalyticsErrorData("UME PAGE", "onReceivedError", -2, "offline"))
        LoginAnalyticsManager.removeListener(listener)
        LoginAnalyticsManager.notifyCSDKEvents(CSDKAnalyticsData("UME PAGE", "Page Loaded"))
        assertEquals(listOf(ImsAnalyticsData("IMS", "login"), AnalyticsErrorData("UME PAGE", "onReceivedError", -2, "offline")), heard)
    }

    @Test
    fun lastLoginIsKeptMaskedAndFetchedOnTheMainThread() {
        // save masks the email before storing it, and fetch reports on the main thread. fetch is
        // called again on each poll until the loaded data matches the masked form, which keeps the
        // first two and last two letters of the nine-letter local part.
        LastLoginDataManager.save("johnsmith@example.com", "google")
        var loaded: UserData? = null
        waitUntil {
            LastLoginDataManager.fetch(object : UserDataCallback {
                override fun onUserDataLoaded(userData: UserData?) {
                    assertTrue(Looper.myLooper() == Looper.getMainLooper())
                    loaded = userData
                }
            })
            loaded == UserData("jo****th@example.com", "google")
        }
    }

    @Test
    fun emailMaskingKeepsTheDomainAndSkipsNonEmails() {
        // The masks vary with local-part length. One letter becomes a single star. Three letters
        // keep only the last. Five letters keep one in front and two behind. Twelve letters keep
        // two at each end around four stars. The domain is always left as is, and a string with no
        // at sign is returned unchanged.
        assertEquals("*@x.io", EmailObfuscator.obfuscateEmail("a@x.io"))
        assertEquals("**c@x.io", EmailObfuscator.obfuscateEmail("abc@x.io"))
        assertEquals("a**de@x.io", EmailObfuscator.obfuscateEmail("abcde@x.io"))
        assertEquals("ab****kl@x.io", EmailObfuscator.obfuscateEmail("abcdefghijkl@x.io"))
        assertEquals("not-an-email", EmailObfuscator.obfuscateEmail("not-an-email"))
    }

    @Test
    fun deviceIdIsTheHashOfAndroidIdAndStaysTheSame() {
        // The expected id is the lowercase hex SHA-256 of the ANDROID_ID string. Changing
        // ANDROID_ID afterwards leaves the reported id unchanged, so the first id computed is
        // kept.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val expected = MessageDigest.getInstance("SHA-256").digest("a1b2c3d4".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, AdobeDeviceInfoProvider.getUniqueDeviceID(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "ffff0000")
        assertEquals(expected, AdobeDeviceInfoProvider.getUniqueDeviceID(app))
    }

    @Test
    fun configComesFromTheAssetAndAMissingOrMalformedFileGivesNone() {
        // The asset config used by the test build points at the local server.
        assertEquals("http://127.0.0.1:8765", AdobeCSDKFoundation.getServerUrl())
        // Both statics are replaced by reflection: configPath chooses which asset is read, and
        // clearing ConfigManager.instance makes getInstance build a fresh manager that reads that
        // path.
        val pathField = AdobeCSDKFoundation::class.java.getDeclaredField("configPath").apply { isAccessible = true }
        val instanceField = ConfigManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val shipped = instanceField.get(null)
        try {
            // One path does not exist and the other is a font file rather than JSON. Both give no
            // config and no client id.
            for (path in listOf("missing.json", "fonts/AdobeClean-Regular.otf")) {
                pathField.set(null, path)
                instanceField.set(null, null)
                assertNull(ConfigManager.getInstance(app).getConfig(app))
                assertNull(AdobeCSDKFoundation.getClientId())
            }
        } finally {
            pathField.set(null, null)
            // Restoring the original ConfigManager lets later tests see the config it had already
            // loaded.
            instanceField.set(null, shipped)
        }
    }
}
