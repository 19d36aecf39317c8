/*
 * Callback for download progress, adding a completion flag to the byte counts.
 */
package com.adobe.creativesdk.foundation.internal.network.util

interface NetworkDownloadProgressListener {
    fun onProgressUpdate(bytesReceived: Long, contentLength: Long, done: Boolean, percent: Int)
}
