/*
 * Helpers for the sign-in WebViews: matching page darkness to the device night mode, routing a
 * link that asks for a new window, checking that some app can view web links, and wiping WebView
 * cookies. The object holds no state, and each method is marked JvmStatic so Java callers can use
 * it as a static call. handleWhenTargetIsBlank consults isWebBrowserAvailable before it either
 * hands a hidden WebView back to the caller or opens the link in another app, and it reports
 * failures to analytics.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

object AdobeAuthUIHelper {

    @JvmStatic
    fun setWebViewTheme(webView: WebView){
        // When the WebView cannot force dark, nothing is set and the page keeps its default look.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Masking uiMode keeps only the night bits, so other mode flags do not affect the
            // match.
            when (webView.context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    WebSettingsCompat.setForceDark(
                        webView.settings,
                        WebSettingsCompat.FORCE_DARK_ON
                    )
                }
                // An undefined night mode is treated like day, so dark is forced on only when the
                // device is explicitly in night mode.
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    WebSettingsCompat.setForceDark(
                        webView.settings,
                        WebSettingsCompat.FORCE_DARK_OFF
                    )
                }
            }
        }
    }

    /**
     * resultMsg must carry a WebView.WebViewTransport in obj, because it is cast unchecked. The
     * method returns false when the link cannot be handled and true otherwise, including when only
     * an analytics error is recorded.
     */
    @JvmStatic
    fun handleWhenTargetIsBlank(hostWebView:WebView , webViewContainer: ViewGroup,
                                resultMsg:  Message): Boolean {
        val hitResult = hostWebView.getHitTestResult()
        var href : String? = hitResult.getExtra()

        // For an image inside a link, the hit extra is the image source, so the link URL is
        // requested through requestFocusNodeHref and read from the "url" entry of the message
        // data.
        if (hitResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            val looper = Looper.myLooper()
            // If this thread has no Looper, no message is made and href keeps the image source.
            val msg: Message? = looper?.let { Handler(it).obtainMessage() }

            if (msg != null) {
                hostWebView.requestFocusNodeHref(msg)
                href= msg.data.get("url") as String?;

            }
        }

        val context = hostWebView.context
        // When there is no href but a browser is present, a hidden WebView is added to the
        // container and handed back through the transport, so the new window opens there without
        // being shown.
        if (href == null && isWebBrowserAvailable() ){
            try {
                val cc : WebView = WebView(hostWebView.context)
                cc.visibility= View.GONE
                webViewContainer.addView(cc)
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = cc
                resultMsg.sendToTarget()
            } catch (e: Exception) {
                // Tracking runs on the analytics executor, so the caller is not held up, and the
                // event is ended only after the error is recorded.
                AdobeCSDKFoundation.getAnalyticsExecutorService().execute {
                    val etsEvent = AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.AdobeEventTypeAppLogin.value)
                    etsEvent.trackError(
                        AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                        "target is blank. Failure in handleWhenTargetIsBlank, error message: " + e.message
                    )
                    etsEvent.endAndTrackEvent()
                }

                return false;
            }
        }else if (href == null) {
            // When there is no href and no browser, the failure is only recorded and the method
            // still returns true.
            AdobeCSDKFoundation.getAnalyticsExecutorService().execute {
                val etsEvent = AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.AdobeEventTypeAppLogin.value)
                etsEvent.trackError(
                    AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                    "target is blank. result type: " + hitResult.type + ", result extra: " + hitResult.extra
                )
                etsEvent.endAndTrackEvent()
            }
        } else {
            // With an href, the link opens in whichever app accepts ACTION_VIEW. With no browser,
            // it is left unopened and false is returned.
            if ( isWebBrowserAvailable()) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(href)))
                } catch (e: ActivityNotFoundException) {
                    // No installed app handles this href, so it is not opened.
                    return false
                }
            }
            else{
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun isWebBrowserAvailable(): Boolean{
        // Any activity that can view a plain http link counts as a browser, and the query passes
        // no flags.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"))
        val packageManager = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().applicationContext.packageManager
        val activities = packageManager.queryIntentActivities(intent, 0)
        return activities.isNotEmpty()
    }

    @JvmStatic
    fun clearWebViewCookies() {
        try {
            val cookieManager = CookieManager.getInstance()
            if(cookieManager != null) {
                // Passing null means no callback is told when the asynchronous removal finishes.
                cookieManager.removeAllCookies(null)
            }
        } catch (Err: LinkageError) {
            AdobeLogger.log(Level.ERROR,
                "clearWebViewCookies",
                "Failed to clear cookies: " + Err.message,
                Err
            )
        } catch (Exc: Exception) {
            AdobeLogger.log(Level.ERROR,
                "clearWebViewCookies",
                "Failed to clear cookies: " + Exc.message,
                Exc
            )
        }
    }
}
