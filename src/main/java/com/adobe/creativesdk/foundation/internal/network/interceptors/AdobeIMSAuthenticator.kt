/*
 * Answers authentication challenges from OkHttp by deciding whether to retry the failed request
 * with a different access token. It gives up once the chain of prior responses reaches three, or
 * when the leak-prevention manager forbids tokens for the URL. Otherwise it first retries with the
 * identity service's current token if that differs from the one just sent. Only when the tokens
 * match, or no token exists, does it ask the auth manager to reAuthenticate and retry with the
 * refreshed token. Returning null tells OkHttp to hand the failing response to the caller.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.AdobeTokenLeakPreventionManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager
import com.adobe.creativesdk.foundation.internal.network.util.logNetworkAnalyticsError
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * AdobeIMSAuthenticator, sets and resets header for Adobe IMS tokens
 * when the AuthHeader is invalid
 */
class AdobeIMSAuthenticator: Authenticator {

    private val logTag = "AdobeIMSAuthenticator"

    override fun authenticate(route: Route?, response: Response): Request? {
        // Circuit breaker for 3 consecutive bad token errors
        if (response.responseCount >= 3) {
            AdobeLogger.log(
                Level.ERROR,
                logTag,
                "Skipping re-auth as the retry limit exceeded"
            )
            logNetworkAnalyticsError(
                AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_NETWORK_LAYER_ERROR,
                "authenticator_retry_exhaust",
                "Authenticator exhausted limit when handling 401 for [${response.request.method}] ${response.request.url}"
            )
            return null
        }
        // If the server doesn't allow headers leak, then cancel the call
        if (!AdobeTokenLeakPreventionManager.getInstance().shouldAppendToken(response.request.url.toUrl())) {
            return null
        }
        // Stripping the Bearer prefix lets the raw token be compared with the one the identity
        // service holds now.
        val currentToken = response.request.header(AdobeAuthInterceptor.AUTH_HEADER_KEY)?.removePrefix(
            AdobeAuthInterceptor.AUTH_HEADER_PREFIX_WITH_SPACE
        )
        val newValidToken = AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken()
        // A differing token means the stored token changed after this request was signed, so a
        // plain retry is tried before any reAuthenticate.
        if (newValidToken != null && newValidToken != currentToken) {
            AdobeLogger.log(
                Level.DEBUG,
                logTag,
                "Retrying request with current Access token"
            )
            return response.request.signWithToken(newValidToken)
        } else if (AdobeAuthManager.sharedAuthManager().reAuthenticate()) {
            val refreshedToken = AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken()
            if (refreshedToken.isNullOrBlank()) {
                AdobeLogger.log(
                    Level.ERROR,
                    logTag,
                    "Cannot re-auth as the new access token is null"
                )
            }
            // A null token after a successful reAuthenticate ends with null; a blank token is
            // logged but still used to sign.
            refreshedToken?.let {
                AdobeLogger.log(
                    Level.DEBUG,
                    logTag,
                    "Retrying request with new Access token"
                )
                return response.request.signWithToken(it)
            }
            return null
        } else {
            AdobeLogger.log(
                Level.ERROR,
                logTag,
                "Skipping re-auth as the reAuthenticate call failed"
            )
            logNetworkAnalyticsError(
                AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_NETWORK_LAYER_ERROR,
                "authenticator_token_refresh_failure",
                "Authenticator has failed to refresh token while handling 401 for [${response.request.method}] ${response.request.url}"
                )
            return null
        }
    }
}
