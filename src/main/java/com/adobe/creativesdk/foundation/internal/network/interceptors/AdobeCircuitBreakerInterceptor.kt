/*
 * Gates every request on a per-host circuit breaker from NetworkCircuitBreakerProvider. When the
 * breaker's checkState allows it, the request proceeds, and each failure as judged by didFail is
 * counted against that host's breaker. When it does not, no network call is made. Instead the
 * denial is logged and sent to analytics, and a locally built response with code 450 and a JSON
 * message body is returned, so callers see an ordinary response rather than an exception.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.internal.network.util.logNetworkAnalyticsError
import com.adobe.creativesdk.foundation.internal.network.util.NetworkCircuitBreakerProvider
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

internal class AdobeCircuitBreakerInterceptor : Interceptor {
    private val logTag = "AdobeCircuitBreakerInterceptor"

    companion object {
        /**
         * Non-standard status used to mark responses built locally when the breaker denies a call.
         */
        const val CIRCUIT_BREAKER_HTTP_CODE = 450
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only the host is passed, so the breaker cannot tell paths or methods on the same host
        // apart.
        val circuitBreaker = NetworkCircuitBreakerProvider.getInstance().getCircuitBreakerFor(request.url.host)
        if (circuitBreaker.checkState()) {
            val response = chain.proceed(request)
            if (response.didFail()) {
                circuitBreaker.incrementAndCheckState()
            }
            return response
        } else {
            logCircuitBreakerError(request)
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(CIRCUIT_BREAKER_HTTP_CODE)
                .message("Connection Internally Denied by Circuit Breaker")
                .body("{\"message\":\"Connection Internally Denied by Circuit Breaker\"}".toResponseBody())
                .build()
        }
    }

    private fun logCircuitBreakerError(request: Request) {
        AdobeLogger.log(
            Level.ERROR,
            logTag,
            "CB_OPEN: CB is open when making a network call to [${request.method}] ${request.url}"
        )
        logNetworkAnalyticsError(
            AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_CIRCUIT_BREAKER_ERROR,
            "cb_open",
            "CB is open when making a network call to [${request.method}] ${request.url}"
        )
    }
}
