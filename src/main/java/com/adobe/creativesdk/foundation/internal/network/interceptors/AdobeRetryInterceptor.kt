/*
 * Retries a request in place when its response is a 5xx other than 507, with up to three extra
 * attempts and growing sleeps between them. The calling thread blocks during each wait. An
 * interrupt during the sleep stops retrying and returns the latest response. An
 * IllegalStateException from OkHttp also ends the loop early and returns the latest response.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import kotlin.math.pow

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Custom interceptor to retry in case of 5xx responses.
 */

class AdobeRetryInterceptor : Interceptor {

    private val logTag = "AdobeRetryInterceptor"

    companion object {
        const val MAX_RETRY_COUNT = 3
        private const val INITIAL_DELAY_IN_MS = 1000
        private const val MULTIPLIER = 2.0
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        var tryCount = 0
        while (response.shouldRetry() && tryCount < MAX_RETRY_COUNT) {
            try {
                // The delay is 1000 ms times 2 to the power of the try count: 1000, 2000, then
                // 4000 ms. A request that keeps failing therefore makes four calls and sleeps
                // seven seconds in total.
                Thread.sleep((INITIAL_DELAY_IN_MS * MULTIPLIER.pow(tryCount.toDouble())).toLong())
                tryCount++
                val bufferedResponse = response.newBuilder()
                    .body(response.peekBody(Long.MAX_VALUE))
                    .build()
                response.close()
                response = bufferedResponse
                // The previous response was buffered and closed just above, so only the latest one
                // is handed back open.
                response = chain.proceed(request)
            } catch (e: InterruptedException) {
                AdobeLogger.log(
                    Level.ERROR,
                    logTag,
                    e.message
                )
                break
            } catch (e: IllegalStateException) {
                AdobeLogger.log(
                    Level.ERROR,
                    logTag,
                    "Cannot retry this request: ${e.message}"
                )
                return response
            }
        }
        return response
    }
}
