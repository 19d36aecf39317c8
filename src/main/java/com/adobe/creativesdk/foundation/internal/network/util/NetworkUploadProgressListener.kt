/*
 * Callback that the counting sink calls after each chunk it writes.
 */
package com.adobe.creativesdk.foundation.internal.network.util

interface NetworkUploadProgressListener {
    fun onProgressUpdate(bytesSent: Long, contentLength: Long, percent: Int)
}
