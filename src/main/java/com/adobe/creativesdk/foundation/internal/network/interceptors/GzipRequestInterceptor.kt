/*
 * Compresses request bodies with gzip on the fly before they are sent. Requests without a body, or
 * already declaring a non-empty Content-Encoding, pass through unchanged so nothing is compressed
 * twice. Otherwise the body is wrapped so its bytes stream through a GzipSink while OkHttp writes
 * it, and the Content-Encoding header is set to gzip. On IOException the error is logged and
 * reported, and the original uncompressed request is sent instead.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.internal.network.util.logNetworkAnalyticsError
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Interceptor for dynamic gzip compression of Requests.
 */
class GzipRequestInterceptor : Interceptor  {

    private val contentEncodingHeader = "Content-Encoding"
    private val logTag = "GzipRequestInterceptor"
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (originalRequest.body == null || originalRequest.header(contentEncodingHeader)?.isNotEmpty() == true) {
            return chain.proceed(originalRequest)
        }

        return try {
            val compressedRequest = originalRequest.newBuilder()
                .header(contentEncodingHeader, "gzip")
                .method(originalRequest.method, gzip(originalRequest.body!!))
                .build()

            // The wrapped body is only written during proceed, so the catch covers this whole
            // network call. Any IOException from sending therefore also leads to an uncompressed
            // resend.
            chain.proceed(compressedRequest)
        } catch (ex: IOException) {
            AdobeLogger.log(
                Level.ERROR,
                logTag,
                "Failed to send gzip request. Error: ${ex.message}"
            )
            logNetworkAnalyticsError(
                AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_NETWORK_LAYER_ERROR,
                "gzip_interceptor_error",
                "Failed to send gzip request for [${originalRequest.method}] ${originalRequest.url}. Error: ${ex.message}"
            )
            chain.proceed(originalRequest)
        }
    }

    private fun gzip(body: RequestBody): RequestBody {
        return object : RequestBody() {

            override fun contentType() = body.contentType()

            /**
             * -1 marks the compressed length as unknown, so OkHttp streams the body with chunked
             * transfer encoding.
             */
            override fun contentLength() = -1L

            override fun writeTo(sink: BufferedSink) {
                sink.use { gzipSink ->
                    GzipSink(gzipSink).buffer().use { body.writeTo(it) }
                }
            }

        }
    }
}
