/*
 * Shows a sign-in sheet as a WebView inside a card. The card slides up from the bottom in portrait
 * and fills the right half in landscape. onViewCreated sizes the card, wires the buttons and
 * checks connectivity: online, cameOnline sets up the WebView and loads the address from
 * constructUmeUrl; offline, it shows the offline error. Timed callbacks show a loader while the
 * page is slow. The page reports back through JSBridge: error statuses go to handleError, and
 * other statuses close the sheet through sendNotificationAndCloseUMEScreen. State is shared
 * through the activity-scoped UMEViewModel and the errorCondition and loaderVisible flags, and
 * network changes reach NetWorkObserver between onStart and onStop.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachability
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent
import com.adobe.creativesdk.foundation.internal.analytics.AnalyticsErrorData
import com.adobe.creativesdk.foundation.internal.analytics.CSDKAnalyticsData
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsManager
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.util.HashMap
import java.util.Observable
import java.util.Observer
import java.util.UUID

/**
 * The view fields are assigned in onViewCreated and read with !! almost everywhere, so any method
 * that touches them must not run before the view exists.
 */
class UMEFragment : Fragment() {
    private var umeWebViewClient: UMEWebViewClient? = null
    private var umeViewBackground: FrameLayout? = null
    private var umeViewContainer: CardView? = null
    private var umeWebViewContainer: FrameLayout? = null
    private var umeWebView: WebView? = null
    private var umeProgressBar: RelativeLayout? = null
    private var errorView: View? = null
    private var umeProgressMessage: TextView? = null
    private var umeErrorViewTryAgainButton: Button? = null
    private var umeErrorViewCloseButton: TextView? = null
    private var swipeUpAnimation: Animation? = null
    private var swipeDownAnimation: Animation? = null
    private var umeViewModel: UMEViewModel? = null
    private var netObserver: NetWorkObserver? = null
    /**
     * Full screen width in landscape or full height in portrait, in pixels; the card gets half of
     * it, so a 1080x2400 portrait screen gives a 1200 px tall sheet.
     */
    private var umeSize = 0
    /**
     * Bound to the main looper so the delayed loader steps touch views on the UI thread; all
     * pending steps are dropped in onDestroyView.
     */
    private val progressBarHandler = Handler(Looper.getMainLooper())
    /**
     * Set by handleError and cleared by cameOnline; while true, pageLoaded leaves the error view
     * in place instead of revealing the page.
     */
    private var errorCondition = false
    private var networkReachability: AdobeNetworkReachability? = null
    /**
     * True once the one-second loader step has already slid the card up, so pageLoaded does not
     * play the swipe-up animation a second time.
     */
    private var loaderVisible = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "onCreate")
        // Scoped to the activity, so the flags the host sets (closeable, transparent background,
        // night mode, passkeys) are the ones read here and in constructUmeUrl.
        umeViewModel = ViewModelProvider(
            requireActivity(),
            UMEViewModelFactory()
        )[UMEViewModel::class.java]
        // A retained instance keeps its fields across activity recreation, so onCreate does not
        // run again on rotation while onViewCreated does, resizing the sheet and reloading the
        // page.
        setRetainInstance(true)
    }

    override fun onDestroy() {
        // Stop any pending WebView load
        umeWebView!!.stopLoading()
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.adobe_csdk_ume_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setUpWebView() {
        //configuring web view.
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "setUpWebView start: " + System.currentTimeMillis())
        umeWebView!!.setClipChildren(false)
        umeWebView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        umeWebView!!.setWebChromeClient(object : WebChromeClient() {
            // Links that ask for a new window, allowed by setSupportMultipleWindows below, are
            // passed to AdobeAuthUIHelper; if it reports they were not handled, the generic error
            // is shown, and returning false tells the WebView no window was created here.
            override fun onCreateWindow(
                view: WebView,
                dialog: Boolean,
                userGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                if (!AdobeAuthUIHelper.handleWhenTargetIsBlank(
                        view,
                        umeWebViewContainer!!,
                        resultMsg
                    )
                ) {
                    showError()
                }
                return false
            }
        })
        // Apply the app theme to the WebView content
        AdobeAuthUIHelper.setWebViewTheme(umeWebView!!)
        val webSettings = umeWebView!!.getSettings()
        webSettings.setSupportMultipleWindows(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        // Uses cached resources even when expired and goes to the network only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        // setUpWebView runs on every cameOnline, so the client and the script interface are
        // registered again each time connectivity returns.
        umeWebViewClient = UMEWebViewClient(this)
        umeWebView!!.setWebViewClient(umeWebViewClient!!)
        if (umeViewModel!!.umeBackgroundTransparent.getValue() == true) {
            umeWebView!!.setBackgroundColor(
                Color.TRANSPARENT
            )
        }
        // Page scripts call postMessage on the object injected under this name; see JSBridge for
        // how the messages are handled.
        umeWebView!!.addJavascriptInterface(JSBridge(), "Sentry")
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "setUpWebView end: " + System.currentTimeMillis())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "onViewCreated start: " + System.currentTimeMillis())
        // swipeUp reveals the card and swipeDown plays before the activity is closed.
        swipeUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_up)
        swipeDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_down)
        umeViewBackground = view.findViewById<FrameLayout?>(R.id.adobe_csdk_ume_background)
        umeViewContainer = view.findViewById<CardView?>(R.id.adobe_csdk_ume_container)
        umeWebViewContainer = view.findViewById<FrameLayout?>(R.id.adobe_csdk_ume_webview_container)
        umeWebView = view.findViewById<WebView?>(R.id.adobe_csdk_ume_webview)
        errorView = view.findViewById<View?>(R.id.adobe_csdk_ume_error_view)
        umeProgressBar = view.findViewById<RelativeLayout?>(R.id.ume_progress_bar_container)
        umeProgressMessage = view.findViewById<TextView?>(R.id.ume_progress_circular_message)
        umeErrorViewTryAgainButton = view.findViewById<Button?>(R.id.adobe_csdk_ume_try_again_button)
        umeErrorViewCloseButton = view.findViewById<TextView?>(R.id.adobe_csdk_ume_close)
        // Set the size of the UME container based on screen orientation
        val metrics = DisplayMetrics()
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics)
        // In landscape mode, UME takes half the screen width on the right side
        // In portrait mode, UME is a bottom sheet that takes up half the screen height
        val params: FrameLayout.LayoutParams
        // A 2400x1080 landscape screen gives umeSize 2400 and a 1200 px wide card anchored at the
        // end; a 1080x2400 portrait screen gives a 1200 px tall card anchored at the bottom.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            umeSize = metrics.widthPixels
            params = FrameLayout.LayoutParams(umeSize / 2, FrameLayout.LayoutParams.MATCH_PARENT)
            params.gravity = Gravity.END
        } else {
            umeSize = metrics.heightPixels
            params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, umeSize / 2)
            params.gravity = Gravity.BOTTOM
        }
        umeViewContainer!!.setLayoutParams(params)
        // Apply transparent background if configured
        if (umeViewModel!!.umeBackgroundTransparent.getValue() == true) {
            // Remove card elevation (shadow) for transparent background
            umeViewContainer!!.setCardElevation(0f)
            // Set card background to transparent
            umeViewContainer!!.setCardBackgroundColor(Color.TRANSPARENT)
        }
        // Try again checks connectivity first: if online, cameOnline reloads the page; if still
        // offline, the offline error is shown and reported again.
        umeErrorViewTryAgainButton!!.setOnClickListener(OnClickListener {
            if (networkReachability!!.isOnline()) cameOnline()
            else wentOffline()
        })

        umeErrorViewCloseButton!!.setOnClickListener(OnClickListener {
            sendNotificationAndCloseUMEScreen("close")
        })

        // The sheet closes on a touch on the backdrop only when it is closeable, and the listener
        // consumes those touches; otherwise the close link is hidden, leaving Try again as the
        // only action in the error view.
        if (umeViewModel!!.umeScreenCloseable.getValue() == true) {
            umeViewBackground!!.setOnTouchListener(OnTouchListener { _, _ ->
                sendNotificationAndCloseUMEScreen("touchOutsideUME")
                true
            })
        } else {
            umeErrorViewCloseButton!!.setVisibility(View.GONE)
        }

        // The shared reachability instance is used by the Try again button, handleError and the
        // network observer.
        networkReachability = AdobeNetworkReachabilityUtil.getSharedInstance()
        if (networkReachability!!.isOnline()) cameOnline()
        else wentOffline()
        // Started after the first load or error, so the loader steps only apply if neither has
        // made the sheet visible yet.
        showLoaderIfSlowNetwork()
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "onViewCreated end: " + System.currentTimeMillis())
    }

    /**
     * Schedules checks at 1, 5 and 10 seconds, and each one does nothing once umeScreenVisible is
     * true. For example, if the page loads at 3 s, the spinner card appears at 1 s and neither
     * text message is shown.
     */
    private fun showLoaderIfSlowNetwork() {
        progressBarHandler.postDelayed(Runnable {
            // The comparison is with false, so a null visibility value also skips the step.
            if (umeViewModel!!.umeScreenVisible.getValue() == false) {
                umeViewContainer!!.setVisibility(View.VISIBLE)
                umeProgressBar!!.setVisibility(View.VISIBLE)
                loaderVisible = true
                umeViewContainer!!.startAnimation(swipeUpAnimation)
            }
        }, 1000)
        progressBarHandler.postDelayed(Runnable {
            if (umeViewModel!!.umeScreenVisible.getValue() == false) {
                // The 10-second step later replaces this text with the second message in the same
                // view.
                umeProgressMessage!!.setVisibility(View.VISIBLE)
                umeProgressMessage!!.setText(getString(R.string.adobe_csdk_ume_loader_message_1))
            }
        }, 5000)
        progressBarHandler.postDelayed(Runnable {
            if (umeViewModel!!.umeScreenVisible.getValue() == false) {
                umeProgressMessage!!.setVisibility(View.VISIBLE)
                umeProgressMessage!!.setText(getString(R.string.adobe_csdk_ume_loader_message_2))
            }
        }, 10000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stop all callbacks & messages
        progressBarHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns true only when the WebView is shown and has history; the caller should then call
     * handleBackPressed so the page goes back instead of the screen closing.
     */
    fun shouldHandleBackPressed(): Boolean {
        return umeWebView!!.getVisibility() == View.VISIBLE && umeWebView!!.canGoBack()
    }

    fun handleBackPressed() {
        umeWebView!!.goBack()
    }

    override fun onStart() {
        super.onStart()
        // A new observer is made on each start and removed in onStop with the same reference, so
        // starts and stops must stay paired.
        netObserver = NetWorkObserver()
        val nc = AdobeLocalNotificationCenter.getDefaultNotificationCenter()
        nc.addObserver(
            AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification,
            netObserver
        )
        // Starts reachability notifications for the activity; status changes arrive in
        // NetWorkObserver.update.
        networkReachability!!.startNotification(getActivity())
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "onStart")
    }

    override fun onStop() {
        super.onStop()
        // Tears down the shared reachability instance when the fragment stops.
        AdobeNetworkReachabilityUtil.destorySharedInstance()
        val nc = AdobeLocalNotificationCenter.getDefaultNotificationCenter()
        nc.removeObserver(
            AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification,
            netObserver
        )
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "onStop")
    }

    private fun loadURL() {
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "before loadURL")
        // The address is rebuilt on every load, so each load sends a new random relay value.
        val umeString = constructUmeUrl(umeViewModel!!).toString()
        umeWebView!!.loadUrl(umeString)
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "loaded URL: " + umeString)
    }

    /**
     * Hides the spinner in every case, but reveals the page only when no error has been flagged.
     * The swipe-up plays only on the first reveal, and only if the loader has not already slid the
     * card up.
     */
    fun pageLoaded() {
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "pageLoaded")
        //When page finishes loading it calls page loaded.
        //So if there is an error condition then we should not start the animation.
        umeProgressBar!!.setVisibility(View.GONE)
        if (!errorCondition) {
            errorView!!.setVisibility(View.GONE)
            umeViewContainer!!.setVisibility(View.VISIBLE)
            umeWebViewContainer!!.setVisibility(View.VISIBLE)
            AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "startAnimation")
            // Null visibility is treated like true here, so the sheet is neither marked visible
            // nor animated.
            if (umeViewModel!!.umeScreenVisible.getValue() == false) {
                umeViewModel!!.setUmeScreenVisible(true)
                if (!loaderVisible) {
                    umeViewContainer!!.startAnimation(swipeUpAnimation)
                }
            }
        }
    }

    /**
     * Returns early when the fragment is detached, because bridge calls can arrive late. Offline,
     * it shows the network error; online, it shows the generic error.
     */
    fun handleError() {
        if (!isAdded()) return
        errorCondition = true
        if (!networkReachability!!.isOnline()) {
            wentOffline()
            AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "Handle error condition offline")
        } else {
            showError()
            AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "Webpage error")
        }
    }

    /**
     * Runs on the analytics executor, off the caller's thread; each call sends one login-type
     * event marked as the sheet's, with the given code and description.
     */
    fun reportErrorToAdobeAnalytics(errorCode: String, errorDesc: String) {
        AdobeCSDKFoundation.getAnalyticsExecutorService().execute(object : Runnable {
            public override fun run() {
                val signInEvent = AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.AdobeEventTypeAppLogin.getValue())
                signInEvent.trackUME()
                signInEvent.trackError(errorCode, errorDesc)
                signInEvent.endAndTrackEvent()
            }
        })
    }

    /**
     * @param message UME message
     * @param description Optional details about the message
     */
    fun trackUMEEvents(message: String, description: String = "") {
        // An empty description, the default, adds no info field; trackUMEEvents("user_event",
        // "close") records the value user_event with the info close.
        AdobeCSDKFoundation.getAnalyticsExecutorService().execute(object : Runnable {
            public override fun run() {
                val signInEvent = AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.AdobeEventTypeAppLogin.getValue())
                signInEvent.trackUME()
                signInEvent.trackValue(message)
                if (description.length > 0) {
                    signInEvent.trackInfo(description)
                }
                signInEvent.endAndTrackEvent()
            }
        })
    }

    /**
     * Posts to the UI thread because callers include the script bridge and the chrome client. It
     * hides the WebView container, fills the error view with the given icon and texts, and slides
     * the sheet up only if it is not visible yet.
     */
    private fun showError(
        @DrawableRes icon: Int,
        @StringRes header: Int,
        @StringRes description: Int
    ) {
        // The activity may already be gone when this is called late (e.g. after onStop)
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            activity.runOnUiThread(Runnable {
                umeWebViewContainer!!.setVisibility(View.GONE)
                errorView!!.setVisibility(View.VISIBLE)
                umeViewContainer!!.setVisibility(View.VISIBLE)
                // The error view's children are looked up inside the card on every call instead of
                // being kept in fields.
                val erroIcon = umeViewContainer!!.findViewById<ImageView?>(R.id.adobe_csdk_ume_error_icon)
                erroIcon!!.setImageResource(icon)
                val errorHeaderText = umeViewContainer!!.findViewById<TextView?>(R.id.adobe_csdk_ume_error_heading)
                errorHeaderText!!.setText(header)
                val errorDescText = umeViewContainer!!.findViewById<TextView?>(R.id.adobe_csdk_ume_error_description)
                errorDescText!!.setText(description)
                if (umeViewModel!!.umeScreenVisible.getValue() == false) {
                    umeViewModel!!.setUmeScreenVisible(true)
                    umeViewContainer!!.startAnimation(swipeUpAnimation)
                }
            })
        }
    }

    /**
     * Reports a fixed generic error with code -1 each time it is shown, whatever triggered it.
     */
    private fun showError() {
        showError(
            R.drawable.ume_generic_error,
            R.string.adobe_csdk_ume_generic_error_header,
            R.string.adobe_csdk_ume_generic_error_description
        )
        //report generic error
        LoginAnalyticsManager.notifyError(
            AnalyticsErrorData(
                "UME",
                "showError",
                -1,
                "something went wrong"
            )
        )
    }

    /**
     * Only hides the error view; the WebView container is shown again by pageLoaded after the next
     * load succeeds.
     */
    private fun hideError() {
        errorView!!.setVisibility(View.GONE)
    }

    /**
     * Shows the network error and sends a NetworkOffline analytics event on every call, including
     * repeated Try again presses while offline.
     */
    private fun wentOffline() {
        showError(
            R.drawable.ume_no_internet,
            R.string.adobe_csdk_ume_network_error_header,
            R.string.adobe_csdk_ume_network_error_description
        )
        //report network error
        reportErrorToAdobeAnalytics("NetworkOffline", "No internet connection")
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "wentOffline")
    }

    /**
     * The error flag is cleared before loading so that pageLoaded reveals the new page, and
     * setUpWebView runs before loadURL so that the clients and the bridge are in place before
     * navigation starts.
     */
    private fun cameOnline() {
        AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "cameOnline")
        hideError()
        errorCondition = false
        setUpWebView()
        loadURL()
    }

    /**
     * Records the user event at once, but finishes the activity and posts the notification only
     * after the slide-down animation ends. The message is the key "message" in the payload, such
     * as close, touchOutsideUME or a status from the page.
     */
    internal fun sendNotificationAndCloseUMEScreen(message: String) {
        val uiParams: HashMap<String, Any?> = HashMap<String, Any?>()
        uiParams.put("message", message)
        trackUMEEvents("user_event", message)
        swipeDownAnimation!!.setAnimationListener(object : AnimationListener {
            public override fun onAnimationStart(animation: Animation?) {
            }

            public override fun onAnimationEnd(animation: Animation?) {
                // The activity may already be gone when the animation ends; the notification is
                // still posted either way.
                if (getActivity() != null) {
                    getActivity()!!.finish()
                }
                val defaultNotificationCenter = AdobeLocalNotificationCenter.getDefaultNotificationCenter()
                defaultNotificationCenter.postNotification(
                    AdobeNotification(
                        AdobeInternalNotificationID.AdobeUMENotification,
                        uiParams
                    )
                )
            }

            public override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        umeViewContainer!!.startAnimation(swipeDownAnimation)
    }

    /**
     * Notifications with any other id are logged and ignored; a status change re-reads
     * reachability, so coming online always sets up the WebView again and reloads the page, even
     * if it was already showing.
     */
    inner class NetWorkObserver : Observer {
        public override fun update(o: Observable, arg: Any) {
            if ((arg as AdobeNotification).getId() !== AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification) {
                AdobeLogger.log(Level.ERROR, UME_FRAGMENT_TAG, "Expected a network status change message!")
                return
            }
            if (!networkReachability!!.isOnline()) wentOffline()
            else cameOnline()
        }
    }

    inner class JSBridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            AdobeLogger.log(Level.DEBUG, UME_FRAGMENT_TAG, "postMessage")
            try {
                // The message must be a JSON object with a data object; a missing data object
                // throws JSONException and is handled like malformed input.
                val json = JSONObject(message)
                val data = json.getJSONObject("data")
                val status: String
                // The first key present wins, in the order provider, option, name, deeplink;
                // {"data":{"option":"x","name":"y"}} yields status x, and none of them yields an
                // empty status.
                if (data.has("provider")) {
                    status = data.optString("provider")
                } else if (data.has("option")) {
                    status = data.optString("option")
                } else if (data.has("name")) {
                    status = data.optString("name")
                } else if (data.has("deeplink")) {
                    status = data.optString("deeplink")
                } else {
                    status = ""
                }
                // unrecoverable and generic are errors; an empty status and hello are ignored; any
                // other value closes the sheet with the status as its message.
                if ("unrecoverable" == status || "generic" == status) {
                    reportErrorToAdobeAnalytics(
                        ANALYTICS_UME_SERVER_ERROR_CODE,
                        status
                    )
                    handleError()
                } else if ("" != status && "hello" != status) {
                    // With no activity attached, the sheet is not closed, but the event is still
                    // reported.
                    getActivity()?.runOnUiThread(Runnable { sendNotificationAndCloseUMEScreen(status) })
                    LoginAnalyticsManager.notifyCSDKEvents(CSDKAnalyticsData("UME PAGE" , "Triggered User Event : $status"))
                }
            } catch (ex: JSONException) {
                // Malformed JSON is reported under the same server error code and handled like an
                // error status from the page.
                reportErrorToAdobeAnalytics(
                    ANALYTICS_UME_SERVER_ERROR_CODE, "JsonException " + ex.message
                )
                handleError()
            }
        }
    }

    companion object {
        private const val ANALYTICS_UME_SERVER_ERROR_CODE = "umeServerError"
        private const val UME_FRAGMENT_TAG = "UMEFragment"
        /**
         * Appended to the server address to form the light sheet's base.
         */
        private const val UME_LIGHT_PATH = "/sentry/unified-mobile"

        /**
         * The sheet's host is the one in the SDK's settings (serverUrl), in every environment; the
         * light sheet is under its /sentry/unified-mobile path.
         */
        private fun getUmeBaseUrl(isLight: Boolean): String {
            val host = AdobeCSDKFoundation.getServerUrl()
            // Plain concatenation, with no separator added between host and path.
            return if (isLight) host + UME_LIGHT_PATH else host
        }

        /**
         * Always uses the light base. dt is true only when nightMode equals UI_MODE_NIGHT_YES; dc
         * and client_version come from the auth manager and application settings.
         */
        fun constructUmeUrl(umeViewModel: UMEViewModel): URL {
            val baseUrl: String? = getUmeBaseUrl(true)
            val authManager: AdobeAuthManager = AdobeAuthManager.sharedAuthManager()
            var umeUrl: Uri.Builder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("wrapper", "false")
                .appendQueryParameter(
                    "client_id",
                    AdobeAuthIdentityManagementService.getSharedInstance().getClientID()
                )
                .appendQueryParameter("scope", "openid") // IMS scope
                .appendQueryParameter(
                    "locale",
                    AdobeAuthIdentityManagementService.getSharedInstance().getCurrentLocale()
                )
                .appendQueryParameter("platform", "android")
                .appendQueryParameter(
                    "dt",
                    if (umeViewModel.nightMode.getValue() == Configuration.UI_MODE_NIGHT_YES) "true" else "false"
                )
                .appendQueryParameter(
                    "dc",
                    authManager.shouldDisableSignupOnSusi().toString()
                )
                .appendQueryParameter("relay", UUID.randomUUID().toString())
                .appendQueryParameter(
                    "mcvid",
                    AdobeAuthIdentityManagementService.getSharedInstance().getDeviceID()
                )
                .appendQueryParameter(
                    "client_version",
                    AdobeCSDKFoundation.getApplicationName() + "_" + AdobeCSDKFoundation.getApplicationVersion()
                )

            // idp_flow is added only when login is restricted to organisation users; otherwise the
            // parameter is absent.
            if (authManager.shouldRestrictLoginToOrgUsers()) {
                umeUrl = umeUrl.appendQueryParameter("idp_flow", "login_t2_only")
            }

            // The query is built first so the builder encodes the plain parameters. config is then
            // appended by hand, percent-encoded, and the #unified-mobile fragment goes last so it
            // follows the whole query.
            val intermediateUmeUrlString: String? = umeUrl.build().toString()
            // The config JSON is percent-encoded: its braces, quotes and brackets are not allowed
            // in a URL's query as they are.
            val umeUrlString: String =
                intermediateUmeUrlString + "&config=" + Uri.encode(getConfigJsonString(umeViewModel)) + "#unified-mobile"
            return URL(umeUrlString)
        }

        /**
         * Built by string concatenation, not by a JSON library, so values are inserted raw.
         * Closeable true, passkeys false and a transparent background give
         * {"variant":"unified-mobile","skippable":true,"passkeysEnabled":false,"background":"transparent"},
         * and an unset value is written as null.
         */
        private fun getConfigJsonString(umeViewModel: UMEViewModel): String {
            val configBuilder: StringBuilder = StringBuilder()
            configBuilder.append(
                "{" +
                    "\"variant\":\"unified-mobile\"," +
                    "\"skippable\":" + umeViewModel.umeScreenCloseable.getValue().toString() + "," +
                    "\"passkeysEnabled\":" + umeViewModel.passkeysSupported.getValue().toString()
            )

            if (umeViewModel.umeBackgroundTransparent.getValue() == true) {
                configBuilder.append(",\"background\":\"transparent\"")
            }

            // Inserted verbatim, so it must already be valid JSON; when it is null, the
            // allowedSocialProviders key is left out.
            val socialProviders: String? = LoginConfig.getSocialProvidersJsonString()
            if (socialProviders != null) {
                configBuilder.append(",\"allowedSocialProviders\":" + socialProviders)
            }

            configBuilder.append("}")
            return configBuilder.toString()
        }
    }
}
