/*
 * Adds identity headers to each outgoing request before passing it down the OkHttp chain. It sets
 * the client-id header from AdobeCSDKFoundation when the request lacks one. It then adds a Bearer
 * access token from the shared identity service, unless the request already carries an
 * Authorization header or the leak-prevention manager rejects the URL. The request itself is never
 * blocked: a missing client id or token only causes a log line, and the call goes on without that
 * header.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.AdobeTokenLeakPreventionManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adobe Interceptor for injecting authorization headers in requests
 */
class AdobeAuthInterceptor : Interceptor {

    private val tag:String = "AdobeAuthInterceptor"

    companion object {
        const val AUTH_HEADER_KEY = "Authorization"
        const val AUTH_HEADER_PREFIX_WITH_SPACE = "Bearer "
        private const val IMS_CLIENT_ID =  "X-IMS-ClientId"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        // An existing non-empty client-id header is kept as it is; a null or empty one triggers
        // the lookup below.
        if (originalRequest.headers.get(IMS_CLIENT_ID).isNullOrEmpty()) {
            if (!AdobeCSDKFoundation.getClientId().isNullOrEmpty()) {
                requestBuilder.addHeader(IMS_CLIENT_ID, AdobeCSDKFoundation.getClientId()!!)
            } else {
                AdobeLogger.log(Level.WARN, tag, "Client ID empty while making request to ${originalRequest.url}")
            }
        }
        //If authHeader already preset then we don't need to add a new one
        val authHeader: String? = originalRequest.headers.get(AUTH_HEADER_KEY)
        if (authHeader.isNullOrBlank() && AdobeTokenLeakPreventionManager.getInstance()
                .shouldAppendToken(originalRequest.url.toUrl())
        ) {
            val authToken: String? = AdobeAuthIdentityManagementService.getSharedInstance().accessToken
            // With no usable token, the request still goes out without an Authorization header.
            if (!authToken.isNullOrBlank()) {
                requestBuilder.addHeader(AUTH_HEADER_KEY, AUTH_HEADER_PREFIX_WITH_SPACE + authToken)
            }
        } else {
            // This log covers two cases: an Authorization header is already present, or the
            // leak-prevention manager rejects the URL.
            AdobeLogger.log(Level.DEBUG, tag, "Skipping access token in request to ${originalRequest.url}")
        }
        return chain.proceed(requestBuilder.build())
    }
}
