/*
 * Drives the UME WebView: it serves certain font requests from local assets, times page loads, and
 * forwards errors and load milestones to the owning fragment, login analytics and the logger.
 * onPageStarted stores the start time that onPageFinished reads, so the timing assumes that call
 * order.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.graphics.Bitmap
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.adobe.creativesdk.foundation.internal.analytics.AnalyticsErrorData
import com.adobe.creativesdk.foundation.internal.analytics.CSDKAnalyticsData
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsManager
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import java.io.IOException

class UMEWebViewClient(private val umeFragment: UMEFragment) : WebViewClient() {

    companion object {
        private const val UME_WEB_VIEW_CLIENT = "UMEWebViewClient"
    }

    /**
     * Elapsed-realtime milliseconds of the latest page start.
     */
    private var startTime: Long = 0

    // Serves the Adobe Clean fonts requested from Typekit out of the bundled assets
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Without an attached fragment there is no context for assets, so the WebView loads the
        // request itself.
        val context = umeFragment.context ?: return null

        // A null request turns into the text "null", which matches no font, so it falls through.
        val url = request?.url.toString()
        // Only three known ids on typekit URLs pick an asset; everything else yields null.
        val adobeCleanFontName = if (url.contains("use.typekit.net")) {
            when {
                url.contains("0000000000000000000176ff") -> "AdobeClean-Light.otf"
                url.contains("000000000000000000017701") -> "AdobeClean-Regular.otf"
                url.contains("000000000000000000017703") -> "AdobeClean-Bold.otf"
                else -> null
            }
        } else {
            null
        }
        if (adobeCleanFontName != null) {
            try {
                return WebResourceResponse(
                    "application/font-woff2",
                    "UTF-8",
                    context.assets.open("fonts/$adobeCleanFontName")
                ).also {
                    // The wildcard CORS header lets the page use the font although it was
                    // requested cross-origin.
                    it.responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
                }
            } catch (e: IOException) {
                val message = "Unable to load font $adobeCleanFontName"
                umeFragment.reportErrorToAdobeAnalytics("FontInterceptError", message)
                LoginAnalyticsManager.notifyError(AnalyticsErrorData("UME PAGE", "Intercepting Request", -1, message))
                AdobeLogger.log(Level.ERROR, "UMEFragment", "error end: " + e.message)
            }
        }
        return null
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The fragment handles the failure first; the code and description then go to both
        // analytics channels.
        umeFragment.handleError()
        LoginAnalyticsManager.notifyError(AnalyticsErrorData("UME PAGE", "onReceivedError", errorCode, description))
        umeFragment.reportErrorToAdobeAnalytics(errorCode.toString(), description)
    }

    override fun onPageFinished(view: WebView, url: String) {
        umeFragment.pageLoaded()
        // Integer division truncates to whole seconds: a start at 10000 ms and a finish at 12500
        // ms gives 2.
        val loadingTime = (SystemClock.elapsedRealtime() - startTime) / 1000
        umeFragment.trackUMEEvents("page_loading_finished", "Loading time : $loadingTime sec")
        LoginAnalyticsManager.notifyCSDKEvents(CSDKAnalyticsData("UME PAGE", "Page Loaded"))
        AdobeLogger.log(Level.DEBUG, UME_WEB_VIEW_CLIENT, "onPageFinished: " + System.currentTimeMillis())
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Reset on each page start so every load is timed from its own beginning.
        startTime = SystemClock.elapsedRealtime()
        umeFragment.trackUMEEvents("page_loading_started")
        LoginAnalyticsManager.notifyCSDKEvents(CSDKAnalyticsData("UME PAGE", "Page Started to load"))
        AdobeLogger.log(Level.DEBUG, UME_WEB_VIEW_CLIENT, "onPageStarted: " + System.currentTimeMillis())
    }
}
