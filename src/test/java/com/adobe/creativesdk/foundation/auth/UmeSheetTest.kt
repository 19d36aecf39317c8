/*
 * Drives the sign-in sheet under Robolectric. Each test builds an AdobeAuthUMEManager on a bare
 * host activity and calls launchUME. launchSheet then takes the intent that call started, runs it
 * in an ActivityScenario, and hands the test the activity and its web view. The observer appends
 * one short label per callback to heard, so the tests can check which user actions were reported
 * and in what order. The JavaScript interface registered as "Sentry" stands in for the page's own
 * messages, and the paused main looper is advanced by hand with idle.
 */
package com.adobe.creativesdk.foundation.auth

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams
import com.adobe.creativesdk.foundation.internal.analytics.AnalyticsErrorData
import com.adobe.creativesdk.foundation.internal.analytics.CSDKAnalyticsData
import com.adobe.creativesdk.foundation.internal.analytics.ImsAnalyticsData
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsEventListener
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager
import com.adobe.creativesdk.foundation.internal.auth.UMEFragment
import java.lang.ref.WeakReference
import java.time.Duration
import localserver.LocalServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The sign-in sheet: AdobeAuthUMEManager → UMEAuthActivity → UMEFragment, against the local server. */
@RunWith(AndroidJUnit4::class)
class UmeSheetTest {
    /**
     * A plain activity that launchUME starts the sheet from. Its shadow records the intent that
     * was started.
     */
    private lateinit var host: Activity
    private val heard = mutableListOf<String>()
    /**
     * Each callback records only a label, plus the provider or the dismiss type where the callback
     * has one.
     */
    private val observer = object : AdobeUMEObserver {
        override fun socialSignInClicked(socialProvider: AdobeSocialLoginParams.SocialProvider) { heard.add("social $socialProvider") }
        override fun signupClicked() { heard.add("sign-up") }
        override fun loginClicked() { heard.add("login") }
        override fun passkeysClicked() { heard.add("passkey") }
        override fun umeViewDismissed(dismissType: AdobeAuthUMEManager.Companion.AdobeUMEDismissType) { heard.add("dismissed $dismissType") }
    }

    @Before
    fun setUp() {
        LocalServer.start()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Advances the main looper by ms of simulated time and runs whatever was posted within that
     * span. With the default of 0, it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Launches the activity that launchUME started, as Android would. */
    private fun launchSheet(block: (AppCompatActivity, WebView) -> Unit) {
        // Taking the intent removes it from the shadow's queue, so each launchUME call is paired
        // with exactly one launchSheet.
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        // use closes the scenario once block returns, which tears the sheet down before any later
        // launch.
        ActivityScenario.launch<AppCompatActivity>(intent).use { scenario ->
            scenario.onActivity { activity -> block(activity, activity.findViewById(R.id.adobe_csdk_ume_webview)!!) }
        }
    }

    /**
     * Fetches the object the fragment registered under "Sentry", so the test can post messages the
     * way the page would.
     */
    private fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface("Sentry") as UMEFragment.JSBridge

    @Test
    fun bridgeMessagesReachTheObserverAndClosingIsReported() {
        val events = mutableListOf<String?>()
        val listener = object : LoginAnalyticsEventListener {
            override fun onImsEvent(result: ImsAnalyticsData) {}
            override fun onCSDKEvent(result: CSDKAnalyticsData) { events.add(result.eventName) }
            override fun onLoginError(result: AnalyticsErrorData) {}
        }
        // The listener is added before the launch so it catches "Page Loaded". It is removed once
        // the sheet is gone, so it collects nothing from later code.
        LoginAnalyticsManager.addListener(listener)
        val manager = AdobeAuthUMEManager.Builder(WeakReference(host), observer).build()
        manager.launchUME()
        launchSheet { activity, webView ->
            shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adobe_csdk_ume_webview_container)!!.visibility)
            // A message with a name but no option reaches neither the observer nor the event list.
            // Only the "sign-in" option below produces loginClicked and its event.
            bridge(webView).postMessage("""{"data":{"name":"hello"}}""")
            bridge(webView).postMessage("""{"data":{"option":"sign-in"}}""")
            // Advancing a second of looper time lets the activity finish after the sign-in choice.
            idle(1000)
            assertTrue(activity.isFinishing)
        }
        LoginAnalyticsManager.removeListener(listener)
        assertEquals(listOf("login"), heard)
        assertEquals(listOf("Page Loaded", "Triggered User Event : sign-in"), events)

        // The same manager launches a second sheet. heard is never cleared, so the earlier "login"
        // stays ahead of the dismiss label.
        manager.launchUME()
        launchSheet { activity, _ ->
            activity.onBackPressed()
            idle(1000)
            assertTrue(activity.isFinishing)
        }
        assertEquals(listOf("login", "dismissed USER_PRESSED_BACK_BUTTON"), heard)
    }

    @Test
    fun sheetUrlCarriesTheOptionsAndTheProvidersBothListsAllow() {
        val authManager = AdobeAuthManager.sharedAuthManager()
        // These settings live on the shared auth manager, so the finally block below resets them
        // for the other tests.
        authManager.adminEnabledSocialProviders = listOf("google", "apple")
        authManager.shouldDisableSignupOnSusi = true
        authManager.shouldRestrictLoginToOrgUsers = true
        val builder = AdobeAuthUMEManager.Builder(WeakReference(host), observer)
        try {
            // The app asks for apple and facebook while the admin list allows google and apple.
            // Only apple is on both lists, so allowedSocialProviders ends up as ["apple"].
            builder.withSupportedProvider(listOf("apple", "facebook"))
                .withUmeScreenNonClosable(object : AdobeUMEBackPressCallback { override fun handleBackPressedAttempt() {} })
                .withPasskeysSupport(false)
                .umeBackgroundTransparent(true)
                .build().launchUME()
            launchSheet { _, webView ->
                val url = shadowOf(webView).lastLoadedUrl
                // LocalServer.start() is called here for its baseUrl, so the check follows
                // wherever the server is running.
                assertTrue(url, url.startsWith(LocalServer.start().baseUrl + "/sentry/unified-mobile?"))
                val uri = Uri.parse(url)
                assertEquals("UltimateSuccessAndroid", uri.getQueryParameter("client_id"))
                // The signup and org-only flags set above come back as these dc and idp_flow
                // values.
                assertEquals("true", uri.getQueryParameter("dc"))
                assertEquals("login_t2_only", uri.getQueryParameter("idp_flow"))
                val config = JSONObject(uri.getQueryParameter("config")!!)
                // A non-closable sheet is sent as not skippable, and passkeys and the transparent
                // background pass through the config JSON as set.
                assertFalse(config.getBoolean("skippable"))
                assertFalse(config.getBoolean("passkeysEnabled"))
                assertEquals("transparent", config.getString("background"))
                assertEquals("[\"apple\"]", config.getJSONArray("allowedSocialProviders").toString())
                // The test fetches the sheet URL directly with OkHttp to read the served page,
                // because Robolectric's web view loads no content.
                val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
                assertTrue(page, page.contains("Continue with apple") && page.contains("Sign in"))
                // The page offers only the provider both lists allow, with no skip and no
                // create-account option.
                assertFalse(page.contains("Continue with google") || page.contains("Skip") || page.contains("Create an account"))
            }
        } finally {
            // The builder's provider list is cleared along with the shared flags, so later tests
            // start from the defaults.
            builder.withSupportedProvider(emptyList())
            authManager.adminEnabledSocialProviders = null
            authManager.shouldDisableSignupOnSusi = false
            authManager.shouldRestrictLoginToOrgUsers = false
        }
    }

    @Test
    fun offlineShowsTheNetworkErrorViewUntilTryAgainFindsTheNetwork() {
        val connectivity = shadowOf(host.getSystemService(ConnectivityManager::class.java))
        // Keeps the current network info so it can be restored when the test presses Try again.
        val online = host.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // A null active network makes the sheet treat the device as offline.
        connectivity.setActiveNetworkInfo(null)
        AdobeAuthUMEManager.Builder(WeakReference(host), observer).build().launchUME()
        launchSheet { activity, webView ->
            idle()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adobe_csdk_ume_error_view)!!.visibility)
            assertEquals(activity.getString(R.string.adobe_csdk_ume_network_error_header),
                activity.findViewById<TextView>(R.id.adobe_csdk_ume_error_heading)!!.text.toString())
            // While offline, the web view is never given a URL.
            assertNull(shadowOf(webView).lastLoadedUrl)
            connectivity.setActiveNetworkInfo(online)
            // With the network restored, Try again hides the error view and loads the sheet page.
            activity.findViewById<View>(R.id.adobe_csdk_ume_try_again_button)!!.performClick()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.adobe_csdk_ume_error_view)!!.visibility)
            assertTrue(shadowOf(webView).lastLoadedUrl.contains("/sentry/unified-mobile"))
        }
        // Going offline and retrying reports nothing to the observer.
        assertTrue(heard.isEmpty())
    }
}
