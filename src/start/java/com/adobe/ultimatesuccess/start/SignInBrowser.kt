/*
 * The start's browser engine for a sign-in page in a WebView (Robolectric's WebView loads
 * nothing): it fetches the page the WebView was asked to load, posts its form with the email and
 * password, and hands the redirect to the WebView's client, as a browser would. When the page
 * answers with itself and an error, that page is loaded into the WebView and its error printed.
 */
package com.adobe.ultimatesuccess.start

import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object SignInBrowser {
    /** What posting the sign-in form gave: a redirect location, or a page (with its error). */
    class Answer(val location: String?, val page: String) {
        val error: String? get() = Regex("<p class=\"error\">(.*?)</p>").find(page)?.groupValues?.get(1)?.let(::unescape)
    }

    fun signIn(webView: WebView, email: String, password: String) {
        val shadow = shadowOf(webView)
        val pageUrl = shadow.lastLoadedUrl ?: throw AssertionError("the WebView has loaded no sign-in page")
        val client = shadow.webViewClient
        client.onPageFinished(webView, pageUrl)
        val answer = submit(pageUrl, email, password)
        if (answer.location != null) {
            @Suppress("DEPRECATION")
            if (!client.shouldOverrideUrlLoading(webView, answer.location)) {
                webView.loadUrl(answer.location)
            }
        } else {
            webView.loadDataWithBaseURL(pageUrl, answer.page, "text/html", "utf-8", pageUrl)
            client.onPageFinished(webView, pageUrl)
            println("   sign-in page: ${answer.error ?: "shown again"}")
        }
    }

    /** Fetches the sign-in page at pageUrl and posts its form filled with the email and password. */
    fun submit(pageUrl: String, email: String, password: String): Answer {
        val page = URL(pageUrl).openStream().use { it.readBytes().toString(Charsets.UTF_8) }
        val action = Regex("<form[^>]*action=\"([^\"]*)\"").find(page)?.groupValues?.get(1)
            ?: throw AssertionError("no sign-in form at $pageUrl")
        val fields = LinkedHashMap<String, String>()
        for (input in Regex("<input[^>]*>").findAll(page)) {
            val name = attribute(input.value, "name") ?: continue
            fields[name] = when (attribute(input.value, "type")) {
                "email" -> email
                "password" -> password
                else -> attribute(input.value, "value") ?: ""
            }
        }
        val body = fields.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val connection = URL(URL(pageUrl), action).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val location = if (connection.responseCode in 300..399) connection.getHeaderField("Location") else null
        val answer = (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        connection.disconnect()
        return Answer(location, answer)
    }

    private fun attribute(tag: String, name: String): String? =
        Regex("\\b$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1)?.let(::unescape)

    private fun unescape(text: String): String =
        text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
}
