/*
 * Passes content type and length straight from the wrapped body. writeTo puts a counting layer
 * between the wrapped body and OkHttp's sink, and progress comes only from that layer.
 */
package com.adobe.creativesdk.foundation.internal.network.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

/**
 * Wraps an upload body so that CountingSink reports each write to the listener.
 */
class ProgressAwareRequestBody(private val requestBody: RequestBody,
                               private val listener: NetworkUploadProgressListener) : RequestBody() {

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(requestBody, sink, listener).buffer()
        requestBody.writeTo(countingSink)
        // The counting sink is buffered. Without this flush, the last buffered bytes would never
        // reach OkHttp's sink or be counted.
        countingSink.flush()
    }
}
