package com.adobe.ultimatesuccess.pages

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import localserver.Accounts
import localserver.LocalServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL

/** Starts the local server and writes the `credentials` prefs as sign-in does; returns the token. */
fun signIn(email: String = "jane@example.com"): String {
    LocalServer.start()
    val user = Accounts.byEmail(email)
    val token = Accounts.issueToken(user)
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
        .putString("accessToken", token)
        .putString("owner_org", user["ownerOrg"].asString)
        .putString("adobeId", user["userId"].asString)
        .putString("userId", user["userId"].asString)
        .putString("first_name", user["firstName"].asString)
        .putString("last_name", user["lastName"].asString)
        .putString("email", user["email"].asString)
        .putBoolean("isLoggedIn", true)
        .commit()
    return token
}

/**
 * Waits in real time for the local server's answer (Compose's own waitUntil counts its virtual
 * clock, which runs ahead of the network), letting the app run meanwhile.
 */
fun ComposeTestRule.awaitAnswer(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        waitForIdle()
    }
}

/** A GET as a browser would send it first, without following redirects: (status, Location). */
fun load(url: String): Pair<Int, String?> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.instanceFollowRedirects = false
    return try { c.responseCode to c.getHeaderField("Location") } finally { c.disconnect() }
}

/** Robolectric's WebView shadow, also keeping every URL that a web view was asked to load, and its extra headers (loadUrl(url) ends here too). */
@Implements(WebView::class)
class CountingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        loads.add(url)
        headers.add(additionalHttpHeaders.orEmpty())
        super.loadUrl(url, additionalHttpHeaders)
    }

    companion object {
        val loads = mutableListOf<String>()
        val headers = mutableListOf<Map<String, String>>()
    }
}
