package com.adobe.ultimatesuccess.utils

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat

/**
 * Exposed to the live chat page as "AndroidInterface": the page calls close() when the chat ends
 * and minimize() to shrink it. The page calls in on a JavaScript thread, so both are handed to the
 * main thread.
 */
class JSBridge(private val context: Context, private val onClose: () -> Unit, private val onMinimize: () -> Unit) {

    @JavascriptInterface
    fun close() {
        ContextCompat.getMainExecutor(context).execute { onClose() }
    }

    @JavascriptInterface
    fun minimize() {
        ContextCompat.getMainExecutor(context).execute { onMinimize() }
    }
}
