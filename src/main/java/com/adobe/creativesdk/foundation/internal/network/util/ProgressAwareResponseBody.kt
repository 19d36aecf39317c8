/*
 * Passes content type and length straight from the wrapped body. source() returns one buffered
 * source, built lazily, that wraps the raw source with a read counter, so every read of the body
 * passes through the counter.
 */
package com.adobe.creativesdk.foundation.internal.network.util

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Wraps a downloaded body so that each read is reported to the listener; the last report, at the
 * end of the body, has done set.
 */
class ProgressAwareResponseBody(private val responseBody: ResponseBody,
                                private val listener: NetworkDownloadProgressListener) : ResponseBody() {

    /**
     * Lazy and cached, so repeated source() calls share one buffer and one running total; a new
     * wrapper on each call would reset the count.
     */
    private val bufferedSource: BufferedSource by lazy {
        object : ForwardingSource(responseBody.source()) {
            private var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A read of -1 marks the end of the stream and is not added to the total.
                val done = bytesRead == -1L
                if (!done) totalBytesRead += bytesRead
                val contentLength = contentLength()
                // An unknown length (-1) or an empty body reports 0 percent. Integer division
                // truncates, so 512 of 2048 bytes gives 25 and 1 of 3 gives 33.
                val percent = if (contentLength > 0) (100 * totalBytesRead / contentLength).toInt() else 0
                listener.onProgressUpdate(totalBytesRead, contentLength, done, percent)
                return bytesRead
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = responseBody.contentType()

    override fun contentLength(): Long = responseBody.contentLength()

    override fun source(): BufferedSource = bufferedSource
}
