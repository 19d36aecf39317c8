/*
 * Drives the app's sign-in end to end against the local server. The login button starts the
 * sign-in activity, a page helper fills in the form in its WebView or through the browser, and the
 * finished activity's result is handed back to the waiting MainActivity. Robolectric does not
 * deliver started activities or results by itself, so openSignIn and returnResult do that, while
 * waitUntil spins the main looper as network threads answer. Tests then check the stored
 * credentials, the next activity started, the auth manager's state and the server's view of the
 * token.
 */
package com.adobe.ultimatesuccess

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity
import com.adobe.creativesdk.foundation.internal.auth.LastLoginDataManager
import com.adobe.creativesdk.foundation.internal.auth.UserData
import com.adobe.ultimatesuccess.composeUI.LoginErrorView
import com.adobe.ultimatesuccess.start.SignInBrowser
import kotlinx.coroutines.runBlocking
import localserver.Accounts
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val auth = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted()
    /**
     * The redirect URI that redirectWith hands to the page's WebView client, with a query
     * appended.
     */
    private val redirect = "ultimatesuccess://adobeid/signin"
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var signInRequest: Intent

    @Before
    fun start() {
        LocalServer.start()
        // Reports a WebView on the device, so sign-in opens its page in one; the browser test
        // turns this off.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Taps the login button and starts the sign-in activity it asks for, as Android would. */
    private fun openSignIn(): ActivityController<AdobeAuthSignInActivity> {
        compose.onNodeWithText("Sign in").performClick()
        val started = shadowOf(main.get()).nextStartedActivityForResult
        // The login asks for the sign-in with request code 1001; the intent is kept so
        // returnResult can answer that same request.
        assertEquals(1001, started.requestCode)
        signInRequest = started.intent
        return Robolectric.buildActivity(AdobeAuthSignInActivity::class.java, started.intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tries up to 100 times, 50 ms apart, idling the main looper in between (about five seconds)
     * before failing.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("timed out")
    }

    private fun webView(activity: Activity): WebView = find(activity.window.decorView) as WebView

    /**
     * Searches the view tree depth first and returns the first WebView; webView() fails on the
     * cast when none is found.
     */
    private fun find(v: View): View? = if (v is WebView) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Hands the finished sign-in's result back to the login, as Android would. */
    private fun returnResult(signIn: ActivityController<AdobeAuthSignInActivity>) {
        // The sign-in finishes only after its answer comes back from the network threads, so its
        // result is read only once it is finishing.
        waitUntil { signIn.get().isFinishing }
        val result = shadowOf(signIn.get())
        shadowOf(main.get()).receiveResult(signInRequest, result.resultCode, result.resultIntent)
        idle()
    }

    private fun signInAs(email: String, password: String) {
        val signIn = openSignIn()
        SignInBrowser.signIn(webView(signIn.get()), email, password)
        returnResult(signIn)
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next activity started since the previous call, or null.
     */
    private fun lastStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private fun credentials() = app.getSharedPreferences("credentials", 0)

    @Test
    fun signInWritesTheCredentialsAndOpensTheTabShell() {
        // Signing in opens the tab shell and stores a token that the local server maps back to the
        // signed-in email, along with the profile fields.
        signInAs("jane@example.com", "secret1")
        assertEquals(BottomNavigationActivity::class.java.name, lastStarted()?.component?.className)
        val prefs = credentials()
        assertEquals(auth.accessToken, prefs.getString("accessToken", null))
        assertEquals("jane@example.com", Accounts.userForToken(prefs.getString("accessToken", null)).get("email").asString)
        assertTrue(prefs.getBoolean("isLoggedIn", false))
        assertEquals("Jane", prefs.getString("first_name", null))
        assertEquals("Doe", prefs.getString("last_name", null))
        assertEquals("1358406C534BC94D0A490D4D@AdobeOrg", prefs.getString("owner_org", null))
        assertEquals("1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID", prefs.getString("adobeId", null))
        assertEquals("1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID", prefs.getString("userId", null))
        assertEquals("US", prefs.getString("country_code", null))
        assertEquals("en_US", prefs.getString("language", null))
        // With the session kept, the next start skips the login.
        main.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(BottomNavigationActivity::class.java.name, lastStarted()?.component?.className)
    }

    @Test
    fun aUserWithoutAnOrganizationIsToldAccessIsRestricted() {
        signInAs("sam@example.com", "secret2")
        // A user with no organization is sent to AccessRestrictedActivity, and owner_org is stored
        // as an empty string rather than left unset.
        assertEquals("com.adobe.ultimatesuccess.Activities.AccessRestrictedActivity", lastStarted()?.component?.className)
        assertEquals("", credentials().getString("owner_org", null))
    }

    @Test
    fun signOutEndsTheSessionAndShowsTheLoginAgain() {
        signInAs("jane@example.com", "secret1")
        // LastLoginDataManager.fetch is a suspend call, hence runBlocking; once sign-in is
        // recorded, the stored last login holds a masked email and the AdobeID type.
        waitUntil { runBlocking { LastLoginDataManager.fetch() } == UserData("j**e@example.com", "AdobeID") }
        val token = auth.accessToken
        main.pause().stop().destroy()
        // The error view is hosted in a plain ComponentActivity, and its Try Again button signs
        // out.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { LoginErrorView() }
        compose.onNodeWithText("Try Again").performClick()
        assertFalse(auth.isAuthenticated())
        // Sign-out leaves an empty access token and isLoggedIn false; the local server stops
        // recognizing the old token asynchronously, hence waitUntil.
        assertEquals("", credentials().getString("accessToken", null))
        assertFalse(credentials().getBoolean("isLoggedIn", true))
        waitUntil { Accounts.userForToken(token) == null }
        waitUntil { runBlocking { LastLoginDataManager.fetch() } == UserData(null, null) }
        // The restart intent targets MainActivity, and launching it shows the login button again.
        val restart = lastStarted()!!
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun aWrongPasswordKeepsTheSignInPageWithItsError() {
        val signIn = openSignIn()
        val webView = webView(signIn.get())
        // A wrong password keeps the activity open: the page is reloaded with the error text and
        // the WebView stays visible.
        SignInBrowser.signIn(webView, "jane@example.com", "wrong")
        idle()
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("The email address or password is incorrect."))
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(signIn.get().isFinishing)
        assertFalse(auth.isAuthenticated())
    }

    /** Opens the sign-in and has its page redirect to the redirect URI with the query. */
    private fun redirectWith(query: String): ActivityController<AdobeAuthSignInActivity> {
        val signIn = openSignIn()
        val webView = webView(signIn.get())
        // The String overload of shouldOverrideUrlLoading is deprecated; true means the client
        // handles the redirect itself instead of loading it.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$redirect?$query"))
        returnResult(signIn)
        return signIn
    }

    @Test
    fun aRedirectCarryingAnErrorShowsTheLoginError() {
        val signIn = redirectWith("error=access_denied&error_description=Sign-in+refused")
        // The plus sign in the query decodes to a space in the error description passed back in
        // the result.
        assertEquals("Sign-in refused", shadowOf(signIn.get()).resultIntent.getStringExtra(AdobeAuthSignInActivity.ERROR_DESCRIPTION))
        compose.onNodeWithText("An Error Occured!").assertExists()
        assertFalse(auth.isAuthenticated())
    }

    @Test
    fun aRefusedCodeExchangeKeepsNoSession() {
        val signIn = redirectWith("code=never-issued")
        // The server refuses a code it never issued, and the activity cancels with the server's
        // message.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn.get()).resultCode)
        assertEquals("The code is not valid or was already used.", shadowOf(signIn.get()).resultIntent.getStringExtra(AdobeAuthSignInActivity.ERROR_DESCRIPTION))
        assertFalse(auth.isAuthenticated())
        compose.onNodeWithText("An Error Occured!").assertExists()
    }

    @Test
    fun withoutWebViewTheSignInGoesThroughTheBrowserAndItsRedirect() {
        // Without a WebView, the sign-in opens the page as an ACTION_VIEW intent, so a browser
        // that resolves http view intents is registered first.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")), browser)
        val signIn = openSignIn()
        val page = lastStarted()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The browser signs in, then opens the redirect URI, which comes back to the waiting sign-in.
        val answer = SignInBrowser.submit(page.dataString!!, "jane@example.com", "secret1")
        // A second sign-in activity receives the redirect URI as the browser would open it; the
        // intent it starts is then delivered to the waiting sign-in through newIntent.
        Robolectric.buildActivity(AdobeAuthSignInActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))).setup()
        signIn.newIntent(lastStarted()!!)
        returnResult(signIn)
        assertTrue(auth.isAuthenticated())
        assertEquals(BottomNavigationActivity::class.java.name, lastStarted()?.component?.className)
    }
}
