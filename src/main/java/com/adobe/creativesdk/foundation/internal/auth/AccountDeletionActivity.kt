/*
 * Hosts the account-deletion web flow in one activity and reports its outcome to the rest of the
 * SDK through the local notification center. onCreate gets the shared AccountDeletionViewModel,
 * stops early when no WebView package exists, applies the requested light or dark theme, then
 * inflates the container layout and attaches an AccountDeletionFragment. Each exit handled here
 * (the toolbar text, the home button, the back key and a missing WebView) goes through
 * prepareAndSendResult. That method reads the status and error held in the view model, posts them
 * as one notification and finishes the activity. So the view model must exist before any of those
 * exits can run.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.WindowManager

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewCompat

import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode
import com.adobe.creativesdk.foundation.auth.AdobeAuthException
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionTheme
import com.adobe.creativesdk.foundation.internal.base.AdobeCSDKBaseActivity
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification
import com.adobe.creativesdk.foundation.internal.utils.AdobeAuthActionBarController

internal class AccountDeletionActivity: AdobeCSDKBaseActivity() {
    /**
     * Session theme taken from the intent extras; it stays NOT_SPECIFIED when there are no extras,
     * and then no night mode is forced.
     */
    internal var theme = AdobeAuthSessionTheme.AUTH_SESSION_THEME_NOT_SPECIFIED
    /**
     * Filled by launchAccountDeletionFragment, either from the fragment manager or with a new
     * instance.
     */
    private var accountDeletionFragment: AccountDeletionFragment? = null
    private lateinit var viewModel: AccountDeletionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before checkIfWebViewPackageIsAvailable, which writes status and error
        // into it; a ViewModel outlives configuration changes, so a recreated activity sees values
        // set earlier.
        viewModel = ViewModelProvider(this, AccountDeletionViewModelFactory())[AccountDeletionViewModel::class.java]

        // Check if webview package is loaded. If not send error to host.
        checkIfWebViewPackageIsAvailable()
        // When the WebView is missing, prepareAndSendResult has already called finish, so the rest
        // of the setup is skipped.
        if (isFinishing) return

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Read config params from intent.
        intent.extras?.let {
            theme = AdobeAuthSessionTheme.getInstance(it.getInt(AdobeAccountDeletionManager.THEME_INTENT_KEY))
        }

        // Check current resource uiMode and given/asked theme and
        // force night/day mode based on this
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        // Stop here when the current mode differs from the one just forced
        if (theme == AdobeAuthSessionTheme.AUTH_SESSION_THEME_DARK) {
            // Example: DARK is requested while uiMode reports NIGHT_NO, so MODE_NIGHT_YES is
            // forced and onCreate returns before any layout is inflated; if uiMode already reports
            // NIGHT_YES or is undefined, setup goes on.
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
                return
            }
        } else if (theme == AdobeAuthSessionTheme.AUTH_SESSION_THEME_LIGHT) {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                return
            }
        }

        // This layout supplies the container id that launchAccountDeletionFragment adds into, so
        // it must be set before the fragment is added.
        setContentView(com.adobe.creativesdk.foundation.auth.R.layout.adobe_csdk_ux_auth_activity_container_view)
        // Cookies are cleared before the fragment is added below.
        AdobeAuthUIHelper.clearWebViewCookies()

        setToolbarForAuthActivity()
        // The action bar's text view, when there is one, acts as a close control that posts the
        // current result.
        val textView = AdobeAuthActionBarController.getTextView(findViewById(android.R.id.content))
        textView?.setOnClickListener{ prepareAndSendResult() }
        supportActionBar?.title = ""
        // Add the account deletion fragment
        launchAccountDeletionFragment()
    }

    private fun checkIfWebViewPackageIsAvailable() {
        // A null package means no WebView provider can be used, so the flow cannot run; the error
        // and status ERROR are stored first so that the posted notification carries both.
        if (WebViewCompat.getCurrentWebViewPackage(this) == null) {
            val message = "WebViewPackage not installed, or being updated"
            val err = AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, hashMapOf("error_description" to message))
            viewModel.setAccountDeletionWorkflowStatus(AdobeAccountDeletionManager.AccountDeletionStatus.ERROR)
            viewModel.setError(err)
            prepareAndSendResult()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home (up) button ends the flow with whatever status is current; super still
            // runs, and its return value becomes this method's result.
            android.R.id.home -> {
                prepareAndSendResult()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed (returns true), either by the fragment's own back
        // handling or by posting the result and closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // let the fragment handle back if it wants to, otherwise send the result
            val fragment = supportFragmentManager.findFragmentByTag(AccountDeletionFragment.TAG) as AccountDeletionFragment?

            if (fragment != null && fragment.shouldHandleBackPressed()) {
                fragment.handleBackPressed()
            } else {
                prepareAndSendResult()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun launchAccountDeletionFragment() {
        // Looking up by TAG first reuses a fragment the manager restored after recreation, so no
        // second copy is added to the container.
        accountDeletionFragment = supportFragmentManager.findFragmentByTag(AccountDeletionFragment.TAG) as AccountDeletionFragment?

        if (accountDeletionFragment == null) {
            accountDeletionFragment = AccountDeletionFragment()
            supportFragmentManager.beginTransaction()
                    .add(com.adobe.creativesdk.foundation.auth.R.id.adobe_csdk_creativesdk_foundation_auth_fragment_container, accountDeletionFragment!!, AccountDeletionFragment.TAG).commit()
        }
    }

    private fun prepareAndSendResult() {
        // Either value may be null if the flow never set it; the map still holds both keys, with
        // null values.
        val data: Map<String, Any?> = mapOf(
                AccountDeletionViewModel.ACCOUNT_DELETION_NOTIFICATION_STATUS_KEY to viewModel.accountDeletionWorkflowStatus.value,
                AccountDeletionViewModel.ACCOUNT_DELETION_NOTIFICATION_ERROR_KEY to viewModel.error.value
        )
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(
                AdobeNotification(AdobeInternalNotificationID.AdobeAccountDeletionNotification, data)
        )

        // close the activity
        finish()
    }
}
