/*
 * Watches the WebView that runs the account-deletion pages and turns its page events into calls on
 * the owning fragment. A finished load notifies the fragment unless an IMS error request is being
 * loaded again. Load failures and qualifying HTTP errors become AdobeAuthException values passed
 * to handleError. Navigation to a URL whose scheme and host match the IMS redirect URI marks the
 * workflow complete instead of loading it. The fragment is held weakly, so fragment calls are
 * skipped once it has been collected, while logging still happens.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode
import com.adobe.creativesdk.foundation.auth.AdobeAuthException
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import java.lang.ref.WeakReference
import java.net.URI
import java.net.URISyntaxException

internal class AccountDeletionWebViewClient(private val accountDeletionFragment: WeakReference<AccountDeletionFragment>): WebViewClient() {
    /**
     * True from the start of a reload of a failed IMS request until that reload's callback runs;
     * while it is set, onPageFinished does not report a loaded page, so the error page is not
     * treated as a completed load.
     */
    private var reloadingRequest: Boolean = false

    override fun onPageFinished(view: WebView?, url: String?) {
        AdobeLogger.log(Level.DEBUG, "ACCOUNT_DELETION", "onPageFinished : ${if (view != null) view.originalUrl else "WebView was null"}")
        if (!reloadingRequest) {
            accountDeletionFragment.get()?.pageLoaded()
        }
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        AdobeLogger.log(Level.ERROR, "ACCOUNT_DELETION", "onReceivedError: errorCode: $errorCode ; description: $description ; failingUrl: $failingUrl")
        val errorMessage = "errorCode: $errorCode ; description: $description ; failingUrl: $failingUrl"
        // Network-level failure: the second argument, which the HTTP path can fill with the
        // server's message, is null here.
        accountDeletionFragment.get()?.handleError(AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, hashMapOf("error_description" to errorMessage)), null)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        AdobeLogger.log(Level.ERROR, "ACCOUNT_DELETION", "onReceivedHttpError: errorCode: ${errorResponse.statusCode} ; reason: ${errorResponse.reasonPhrase}")
        handleServerClientErrors(request, errorResponse)
    }

    // For IMS client/server errors other than throttling, the request is loaded once more
    // to read the server's error response.
    private fun handleServerClientErrors(request: WebResourceRequest, errorResponse: WebResourceResponse) {
        val imsErrorStatusCode = errorResponse.statusCode
        val adobeAuthErrorHandler = AdobeAuthErrorHandler()

        // Only IMS URLs with a status the handler classes as a client or server error are handled;
        // other HTTP errors are only logged.
        if (adobeAuthErrorHandler.isIMSUrl(request.url.toString()) && adobeAuthErrorHandler.isServerClientError(errorResponse.statusCode)) {
            // 429 is throttling: the error is built straight from this response, with no reload.
            if (imsErrorStatusCode == 429) {
                // Manage IMS throttling error
                accountDeletionFragment.get()?.let { fragment ->
                    val error = adobeAuthErrorHandler.getImsThrottlingError(errorResponse)
                    fragment.handleError(error!!, null)
                }
            } else {
                // Example: a 400 from an IMS URL triggers a reload and sets reloadingRequest; when
                // the reload's response arrives, the flag is cleared and the parsed error goes to
                // handleError, with its message as the second argument only if the reloaded status
                // is still a client or server error.
                adobeAuthErrorHandler.reloadRequestToObtainServerResponse(request.url, imsErrorStatusCode) { response ->
                    reloadingRequest = false
                    val errorAuth = adobeAuthErrorHandler.getAuthExceptionFrom(response)
                    if (adobeAuthErrorHandler.isServerClientError(response.statusCode)) {
                        accountDeletionFragment.get()?.handleError(errorAuth, errorAuth.message)
                    } else {
                        accountDeletionFragment.get()?.handleError(errorAuth, null)
                    }
                }
                reloadingRequest = true
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning true stops the WebView from loading the redirect URL; any other URL, or null,
        // loads normally.
        if (url != null && doesMatchWithRedirectURI(url)) {
            AdobeLogger.log(Level.DEBUG, "ACCOUNT_DELETION", "shouldOverrideUrlLoading: $url")
            // redirect URI reached: the deletion workflow is complete
            accountDeletionFragment.get()?.accountDeletionWorkflowComplete()
            return true
        } else return false
    }

    // Checks whether url has the same scheme and host as the redirect URI.
    private fun doesMatchWithRedirectURI(url: String): Boolean {
        var doesMatch = false

        try {
            val redirectUri = URI(AdobeAuthIdentityManagementService.getSharedInstance().redirectURI)
            val responseUri = URI(url)
            val redirectScheme = redirectUri.scheme
            val redirectHost = redirectUri.host
            val responseScheme = responseUri.scheme
            val responseHost = responseUri.host
            if (responseHost != null && responseScheme != null && responseHost == redirectHost && responseScheme == redirectScheme) {
                doesMatch = true
            }
        } catch (e: URISyntaxException) {
            // An unparsable redirect URI or URL is logged and counts as no match.
            AdobeLogger.log(Level.ERROR, "ACCOUNT_DELETION", "doesMatchWithRedirectURI failure: ${e.message}")
        }

        return doesMatch
    }
}
