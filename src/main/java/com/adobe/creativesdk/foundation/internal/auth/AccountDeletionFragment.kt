/*
 * Runs an account deletion web page inside a WebView that is created in code, and swaps between a
 * loader, the page and an embedded error view. onViewCreated builds the views and checks
 * reachability. Being online leads to cameOnline, which fetches a jump URL on a background thread
 * and loads it on the UI thread. Being offline leads to wentOffline, which goes through
 * handleError. NetWorkObserver is registered only between onStart and onStop, and it re-runs that
 * same online/offline branch on every network change. The activity-scoped view model and the
 * errorCondition flag together decide whether pageLoaded may reveal the page and whether
 * handleError shows an error or finishes the activity.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewCompat
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachability
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode
import com.adobe.creativesdk.foundation.auth.AdobeAuthException
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent
import com.adobe.creativesdk.foundation.internal.auth.AdobeAccountDeletionManager.AccountDeletionStatus
import com.adobe.creativesdk.foundation.internal.common.AdobeAuthErrorViewFragment
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import com.adobe.spectrum.spectrumcircleloader.SpectrumCircleLoader
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

class AccountDeletionFragment : Fragment() {
    private var networkReachability: AdobeNetworkReachability? = null
    private var networkObserver: NetWorkObserver? = null
    private lateinit var accountDeletionErrorFragment: AdobeAuthErrorViewFragment
    /**
     * Shared with the host activity, so the workflow status and error outlive this fragment's view
     * and can be read by the activity.
     */
    private lateinit var accountDeletionViewModel: AccountDeletionViewModel
    private lateinit var accountDeletionWebView: WebView
    private lateinit var accountDeletionErrorView: View
    private lateinit var spectrumCircleLoader: SpectrumCircleLoader
    private lateinit var accountDeletionViewContainer: ViewGroup
    private lateinit var accountDeletionWebViewClient: WebViewClient
    /**
     * Set by handleError's error branch and cleared only by cameOnline. While it is true,
     * pageLoaded leaves the error view in place even if a page finishes loading afterwards.
     */
    private var errorCondition = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to requireActivity(), not to the fragment, so every fragment and the activity get
        // the same instance.
        accountDeletionViewModel = ViewModelProvider(
            requireActivity(),
            AccountDeletionViewModelFactory()
        ).get(AccountDeletionViewModel::class.java)

        // A null package means no usable WebView provider. The views don't exist yet, so
        // handleError only records the error and sets errorCondition here, and showError returns
        // early.
        activity?.let { activity ->
            WebViewCompat.getCurrentWebViewPackage(activity) ?: run {
                handleError(AdobeAuthException(
                    AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                    hashMapOf(
                        "error_description" to  "WebViewPackage not installed or being updated"
                    )
                ), null
                )
            }
        }

        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.adobe_csdk_ux_auth_fragment_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        accountDeletionErrorFragment = AdobeAuthErrorViewFragment()

        // Puts the error fragment into the error container once per view creation.
        // fragmentManager!! throws if the fragment is detached.
        fragmentManager!!.beginTransaction().replace(
            R.id.adobe_csdk_creativesdk_foundation_auth_signin_error,
            accountDeletionErrorFragment
        ).commit()

        accountDeletionViewContainer =
            view.findViewById<ViewGroup>(R.id.adobe_csdk_creativesdk_foundation_auth_webview_container)!!
        accountDeletionErrorView =
            view.findViewById<View>(R.id.adobe_csdk_creativesdk_foundation_auth_signin_error)!!

        // The loader starts visible and indeterminate. It is hidden only by pageLoaded when no
        // error is flagged.
        spectrumCircleLoader = view.findViewById<SpectrumCircleLoader>(
            R.id.adobe_csdk_creativesdk_foundation_auth_progressBar
        )!!.apply {
            visibility = View.VISIBLE
            setIndeterminate(true)
        }

        networkReachability = AdobeNetworkReachabilityUtil.getSharedInstance()
        // Must run before the online/offline branch, because cameOnline and showError both use
        // accountDeletionWebView.
        setUpWebView()
        if (networkReachability!!.isOnline()) {
            cameOnline()
        } else {
            wentOffline()
        }
    }

    override fun onStart() {
        super.onStart()

        networkObserver = NetWorkObserver()
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().addObserver(
            AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification,
            networkObserver!!
        )
        AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", "Started Account Deletion page")
        // Starts the reachability notifications that reach NetWorkObserver through the local
        // notification center.
        networkReachability!!.startNotification(activity)
    }

    override fun onStop() {
        super.onStop()

        // Releases the shared reachability instance and unregisters the observer, so no network
        // callback touches the views while stopped.
        AdobeNetworkReachabilityUtil.destorySharedInstance()
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().removeObserver(
            AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification,
            networkObserver
        )
        networkObserver = null

        AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", "Stopped Account Deletion page")
    }

    override fun onDestroyView() {
        // The WebView is detached from its container before destroy(), as WebView requires.
        accountDeletionViewContainer.removeView(accountDeletionWebView)
        accountDeletionWebView.destroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        accountDeletionWebView.stopLoading()
        super.onDestroy()
    }

    /**
     * Does nothing unless the fragment is added. The outcome depends on the view model status:
     * WORKFLOW_COMPLETED closes the activity, and any other status is shown as an error.
     */
    fun handleError(error: AdobeAuthException, errorMessage: String?) {
        if (!isAdded) {
            return
        }
        // Once the workflow has completed, report completion and close instead of showing the error
        if (accountDeletionViewModel.accountDeletionWorkflowStatus.value == AccountDeletionStatus.WORKFLOW_COMPLETED) {
            // Listeners on AdobeAccountDeletionNotification receive the map with key "status" set
            // to WORKFLOW_COMPLETED.
            val accountDeletionUpdateMap = mapOf(
                "status" to AccountDeletionStatus.WORKFLOW_COMPLETED
            )

            AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(
                AdobeNotification(
                    AdobeInternalNotificationID.AdobeAccountDeletionNotification,
                    accountDeletionUpdateMap
                )
            )
            activity?.finish()
        } else {
            // The status, the error and the flag are set before showError, so a pageLoaded call
            // that arrives later cannot hide the error view.
            accountDeletionViewModel.setAccountDeletionWorkflowStatus(AccountDeletionStatus.ERROR)
            accountDeletionViewModel.setError(error)
            errorCondition = true
            showError(errorMessage)
            AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", " WebPage error")
        }
    }

    private fun showError(message: String?) {
        // Before onViewCreated there are no views yet to show the error in.
        if (!::accountDeletionErrorFragment.isInitialized || !::accountDeletionWebView.isInitialized) {
            return
        }
        // A null message falls back to the generic unknown-authenticate-error string.
        if (message != null) {
            accountDeletionErrorFragment.setMessage(message)
        } else {
            accountDeletionErrorFragment.setMessageId(R.string.adobe_csdk_common_error_view_unknown_authenticate_error)
        }
        // The loader's visibility is not changed here.
        accountDeletionWebView.visibility = View.GONE
        accountDeletionErrorView.visibility = View.VISIBLE
    }

    private fun wentOffline() {
        // Reports a network error with the no-internet text as its message.
        handleError(
            AdobeAuthException(
                AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR
            ), getString(R.string.adobe_csdk_common_error_view_no_internet_connection)
        )
        AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", "wentOffline")
    }

    private fun cameOnline() {
        // Resets all error state before reloading. Both the page and the error view are hidden,
        // and only the loader stays visible until pageLoaded reveals the page.
        errorCondition = false
        accountDeletionViewModel.setAccountDeletionWorkflowStatus(AccountDeletionStatus.WORKFLOW_STARTED)
        accountDeletionViewModel.setError(null)
        accountDeletionErrorView.visibility = View.GONE
        accountDeletionWebView.visibility = View.GONE
        spectrumCircleLoader.visibility = View.VISIBLE
        fetchAndLoadAccountDeletionJumpUrlInWebView()
        AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", "cameOnline")
    }

    private fun setWebViewClient() {
        // With multiple windows enabled, links that open new windows go to onCreateWindow instead
        // of loading in this WebView.
        accountDeletionWebView.settings.setSupportMultipleWindows(true)
        accountDeletionWebView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                // A window opened without a user gesture is only reported to analytics. The
                // hit-test extra is read here, and the executor's runnable uses just that captured
                // string.
                if (isUserGesture == false) {
                    val result: WebView.HitTestResult = view.getHitTestResult()
                    val data: String? = result.getExtra()
                    AdobeCSDKFoundation.getAnalyticsExecutorService().execute(Runnable {
                        val analyticsAuthEvent =
                            AdobeAnalyticsETSAuthEvent("account_deletion")
                        if (TextUtils.isEmpty(data)) {
                            analyticsAuthEvent.trackError(
                                AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                                "AccountDeletionWebView : target is blank. User gesture is false and Data is null"
                            )
                        } else {
                            analyticsAuthEvent.trackError(
                                AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                                "AccountDeletionWebView : target is blank. User gesture is false for redirect url $data"
                            )
                        }
                        analyticsAuthEvent.endAndTrackEvent()
                    })
                }

                // A false result means no window could be handled. The code shows the
                // browser-required error and returns false so that WebView creates no window.
                // Returning true tells WebView the request was taken.
                if (AdobeAuthUIHelper.handleWhenTargetIsBlank(view, accountDeletionViewContainer, resultMsg) == false) {
                    handleError(
                        AdobeAuthException(
                            AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                            hashMapOf(
                                "error_description" to "No Browser Found"
                            )
                        ), getString(
                            R.string.adobe_csdk_browser_required
                        )
                    )
                    return false
                }
                return true
            }
        }

        AdobeAuthUIHelper.setWebViewTheme(accountDeletionWebView)
        // The client holds the fragment only through a WeakReference, so the client does not keep
        // the fragment alive.
        accountDeletionWebViewClient = AccountDeletionWebViewClient(WeakReference(this))
        accountDeletionWebView.webViewClient = accountDeletionWebViewClient
    }

    fun setUpWebView() {
        // Cookies are cleared before the WebView is created, so the page does not reuse earlier
        // cookies.
        AdobeAuthUIHelper.clearWebViewCookies()

        // Requires an attached activity. activity!! throws otherwise.
        accountDeletionWebView = WebView(activity!!)
        accountDeletionWebView.clipChildren = false
        accountDeletionWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        accountDeletionWebView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        accountDeletionWebView.settings.loadWithOverviewMode = true
        // JavaScript and DOM storage are enabled for the loaded page.
        accountDeletionWebView.settings.javaScriptEnabled = true
        accountDeletionWebView.settings.domStorageEnabled = true
        accountDeletionViewContainer.addView(accountDeletionWebView)
        // The chrome client and web client are attached only after the WebView is in the
        // container.
        setWebViewClient()
    }

    /**
     * Returns true only when the page is showing, the error view is hidden and there is history.
     * For example, after one in-page navigation canGoBack() is true, and the caller is expected to
     * call handleBackPressed.
     */
    fun shouldHandleBackPressed(): Boolean {
        if (accountDeletionWebView.visibility == View.VISIBLE && accountDeletionErrorView.visibility != View.VISIBLE) {
            if (accountDeletionWebView.canGoBack()) {
                return true
            }
        }
        return false
    }

    fun handleBackPressed() {
        accountDeletionWebView.goBack()
    }

    /**
     * Reveals the page and hides the loader and error view. Nothing changes while errorCondition
     * is true.
     */
    fun pageLoaded() {
        AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", " Page loaded")
        if (!errorCondition) {
            accountDeletionWebView.visibility = View.VISIBLE
            spectrumCircleLoader.visibility = View.GONE
            accountDeletionErrorView.visibility = View.GONE
            AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", " No Error Condition")
        }
    }

    private fun fetchAndLoadAccountDeletionJumpUrlInWebView() {
        // The fetch runs on a new thread. Both callbacks post their view work through
        // runOnUiThread, and if the activity is gone, that work is skipped.
        Thread {
            AdobeAuthIdentityManagementService.getSharedInstance().getJumpUrlForAccountDeletion(
                { jumpUrlFetched ->
                    activity?.runOnUiThread {
                        accountDeletionWebView.loadUrl(jumpUrlFetched.toString())
                    }
                    AdobeLogger.log(Level.INFO, "ACCOUNT_DELETION", " Loading URL")
                },
                { error ->
                    activity?.runOnUiThread {
                        handleError(error, null)
                    }
                })
        }.start()
    }

    /**
     * After this call, handleError no longer shows errors and instead posts completion and
     * finishes the activity.
     */
    fun accountDeletionWorkflowComplete() {
        accountDeletionViewModel.setAccountDeletionWorkflowStatus(
            AccountDeletionStatus.WORKFLOW_COMPLETED
        )
    }

    inner class NetWorkObserver : Observer {
        /**
         * Matches the notification id by reference. Each network-status change checks isOnline
         * again, then either reloads through cameOnline or shows the offline error.
         */
        override fun update(observable: Observable, data: Any) {
            val _notification = data as AdobeNotification
            if (_notification.id === AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification) {
                if (networkReachability!!.isOnline()) {
                    cameOnline()
                } else {
                    wentOffline()
                }
            }
        }
    }

    companion object {
        val TAG: String = AccountDeletionFragment::class.java.simpleName
    }
}
