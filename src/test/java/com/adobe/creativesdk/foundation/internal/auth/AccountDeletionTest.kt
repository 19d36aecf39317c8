/*
 * Runs the account-deletion flow under Robolectric against the local server. signIn issues a
 * server token for a test account and gives it to the identity service. shouldShow asks the
 * manager whether deletion should be offered, and launch starts the workflow from a host activity
 * and then runs the activity it started. Callbacks arrive asynchronously, so waitUntil polls while
 * sleeping and draining the main looper. The web view loads nothing itself: an OkHttp client that
 * does not follow redirects plays the browser, and the test feeds its results back into the web
 * view client.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.auth.AdobeAuthException
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionTheme
import com.adobe.creativesdk.foundation.auth.IAdobeAuthAccountDeletionCallback
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.spectrum.spectrumdialog.SpectrumDialog
import java.lang.ref.WeakReference
import localserver.AccountDeletionService
import localserver.Accounts
import localserver.LocalServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Account deletion: AdobeAccountDeletionManager → AccountDeletionActivity → AccountDeletionFragment, against the local server. */
@RunWith(AndroidJUnit4::class)
class AccountDeletionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var host: AppCompatActivity
    /**
     * Stays null until the workflow calls back. It then holds "completed" or the name of the error
     * code, and back waits on it.
     */
    private var outcome: String? = null
    private val callback = object : IAdobeAuthAccountDeletionCallback {
        override fun onCompletion() { outcome = "completed" }
        override fun onError(error: AdobeAuthException) { outcome = error.errorCode.name }
    }

    @Before
    fun setUp() {
        LocalServer.start()
        // Reports an installed WebView package with a version. The last test swaps in an older
        // package to get the update dialog instead.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" })
        // The AppCompat theme is set before setup, while the activity is still being created.
        host = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()
    }

    /**
     * Tries up to 100 times with a 50 ms sleep between tries, about five seconds in all. It then
     * fails with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("timed out")
    }

    private fun signIn(email: String): String {
        val token = Accounts.issueToken(Accounts.byEmail(email))
        var done = false
        // A failed sign-in rethrows its error instead of being swallowed.
        AdobeAuthIdentityManagementService.getSharedInstance().signInWithSharedAccessToken(token, { done = true }, { throw it })
        waitUntil { done }
        // Returns the token so a test can revoke it or check afterwards that it no longer
        // resolves.
        return token
    }

    private fun shouldShow(): String {
        var answer: String? = null
        // Either callback ends the wait. A test gets "true" or "false", or the name of an error
        // code.
        AdobeAccountDeletionManager.shouldShowAccountDeletionUI({ answer = it.toString() }, { answer = it.errorCode.name })
        waitUntil { answer != null }
        return answer!!
    }

    /** Launches the workflow and the activity it starts, as Android would. */
    private fun launch(theme: AdobeAuthSessionTheme = AdobeAuthSessionTheme.AUTH_SESSION_THEME_NOT_SPECIFIED,
                       block: (AppCompatActivity) -> Unit) {
        AdobeAccountDeletionManager.Builder(WeakReference(host), callback).withTheme(theme).build().launchAccountDeletionWorkflow()
        // Takes the started intent off the host's queue and runs it. The scenario closes after
        // block returns.
        ActivityScenario.launch<AppCompatActivity>(shadowOf(host).nextStartedActivityForResult.intent).use { it.onActivity(block) }
    }

    /**
     * A depth-first search of the view tree that returns the first WebView it meets, or null if
     * there is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun back(activity: AppCompatActivity) {
        // A back key-down is what closes the workflow here. The helper then waits until a callback
        // has recorded an outcome.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil { outcome != null }
    }

    @Test
    fun anEligibleUserDeletesTheAccountThroughTheJumpPage() {
        val token = signIn("jane@example.com")
        assertEquals("true", shouldShow())
        launch { activity ->
            val page = webView(activity.window.decorView)!!
            // Waits until the fragment has given the web view its jump URL.
            waitUntil { shadowOf(page).lastLoadedUrl != null }
            // The browser's part: the one-time jump opens the deletion page, whose form redirects.
            val browser = OkHttpClient.Builder().followRedirects(false).build()
            val jump = shadowOf(page).lastLoadedUrl
            // Fetching the jump URL answers with a redirect. Its Location path is joined to the
            // server's base URL to make the address of the deletion page.
            val deletionPage = LocalServer.start().baseUrl + browser.newCall(Request.Builder().url(jump).build()).execute().header("Location")
            // Reporting this page as finished is what makes the web view visible.
            shadowOf(page).webViewClient.onPageFinished(page, deletionPage)
            assertEquals(View.VISIBLE, page.visibility)
            // Submitting the deletion form, an empty POST, answers with a redirect to the app's
            // own scheme.
            val redirect = browser.newCall(Request.Builder().url(deletionPage).post(FormBody.Builder().build()).build()).execute().header("Location")!!
            assertTrue(redirect, redirect.startsWith("ultimatesuccess://adobeid/"))
            @Suppress("DEPRECATION")
            assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect))
            // The jump URL works only once: a second request gets 400.
            assertEquals(400, browser.newCall(Request.Builder().url(jump).build()).execute().code)
            back(activity)
        }
        assertEquals("completed", outcome)
        // The server has the account marked deleted, and the issued token no longer maps to a
        // user.
        assertTrue(AccountDeletionService.isDeleted("1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID"))
        assertNull(Accounts.userForToken(token))
    }

    @Test
    fun deletionIsNotOfferedSignedOutNorToOtherAccountTypes() {
        // Signed out, the answer is false. Signed in with the other test account, it is still
        // false.
        assertEquals("false", shouldShow())
        signIn("sam@example.com")
        assertEquals("false", shouldShow())
    }

    @Test
    fun aFailingClustersCallReachesTheErrorCallback() {
        // Revoking the token makes the server's clusters call fail. The manager reports that as an
        // unknown error.
        Accounts.revoke(signIn("jane@example.com"))
        assertEquals("ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR", shouldShow())
    }

    @Test
    fun theThemeReachesTheActivityAndClosingCancels() {
        signIn("jane@example.com")
        launch(AdobeAuthSessionTheme.AUTH_SESSION_THEME_DARK) { activity ->
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.delegate.localNightMode)
            back(activity)
        }
        assertEquals("ADOBE_AUTH_ERROR_CODE_USER_CANCELLED", outcome)
    }

    @Test
    fun offlineShowsTheErrorViewAndClosingReportsIt() {
        signIn("jane@example.com")
        // No active network, so the activity opens on its error view instead of the page.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch { activity ->
            shadowOf(Looper.getMainLooper()).idle()
            val error = activity.findViewById<View>(R.id.adobe_csdk_creativesdk_foundation_auth_signin_error)!!
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(activity.getString(R.string.adobe_csdk_common_error_view_no_internet_connection),
                (error as ViewGroup).let { textIn(it) })
            back(activity)
        }
        assertEquals("ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR", outcome)
    }

    /**
     * A depth-first search that returns the text of the first TextView found, or null if there is
     * none.
     */
    private fun textIn(v: View): String? = (v as? TextView)?.text?.toString()
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textIn(g.getChildAt(it)) } }

    @Test
    fun anOldWebViewGetsTheUpdateDialogInstead() {
        signIn("jane@example.com")
        // Swaps in an older WebView package than the one set up in setUp.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "62.0.3202.84" })
        AdobeAccountDeletionManager.Builder(WeakReference(host), callback).build().launchAccountDeletionWorkflow()
        shadowOf(Looper.getMainLooper()).idle()
        // No activity is started. An update dialog shown on the host, under the tag "fragment",
        // takes its place.
        assertNull(shadowOf(host).nextStartedActivityForResult)
        val dialog = host.supportFragmentManager.findFragmentByTag("fragment") as SpectrumDialog
        (dialog.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Its positive button opens the store page for the installed WebView package.
        assertEquals("market://details?id=com.android.webview", shadowOf(host).nextStartedActivity.dataString)
        // Neither callback runs, so the outcome stays null.
        assertNull(outcome)
    }
}
