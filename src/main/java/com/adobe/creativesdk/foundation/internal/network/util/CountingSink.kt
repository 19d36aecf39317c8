/*
 * Wraps the sink an OkHttp request body writes into, so that each chunk is passed on and then
 * reported to a progress listener with a running byte total and a whole percentage.
 */
package com.adobe.creativesdk.foundation.internal.network.util

import java.io.IOException

import okhttp3.RequestBody
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

class CountingSink(private val requestBody: RequestBody,
                   delegate: Sink,
                   private val listener: NetworkUploadProgressListener)
    : ForwardingSink(delegate) {

    private var bytesWritten: Long = 0

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
        // The delegate write comes first, so a write that throws is never counted or reported.
        super.write(source, byteCount)
        bytesWritten += byteCount
        var percentage: Long = 0
        val contentLength = requestBody.contentLength()
        // A zero or unknown (-1) content length reports 0 instead of dividing by it. For example,
        // 512 of 2048 bytes gives 25.
        if (contentLength > 0L) {
            percentage = (100 * bytesWritten) / contentLength
        }
        listener.onProgressUpdate(bytesWritten, contentLength, percentage.toInt())
    }
}
