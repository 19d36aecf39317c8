/*
 * The start's browser engine for a sign-in page in a WebView (Robolectric's WebView loads
 * nothing): filled in with the sign-in job.
 */
package com.adobe.ultimatesuccess.start

import android.webkit.WebView

object SignInBrowser {
    fun signIn(webView: WebView, email: String, password: String) {
        throw AssertionError("sign-in is not joined yet")
    }
}
