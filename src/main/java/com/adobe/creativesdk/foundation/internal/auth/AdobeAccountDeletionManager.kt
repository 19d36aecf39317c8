package com.adobe.creativesdk.foundation.internal.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode
import com.adobe.creativesdk.foundation.auth.AdobeAuthException
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionTheme
import com.adobe.creativesdk.foundation.auth.IAdobeAuthAccountDeletionCallback
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.ngl.DAO.AdobeUserType
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification
import com.adobe.creativesdk.foundation.internal.utils.Util
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import com.adobe.spectrum.spectrumdialog.SpectrumDialog
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * The Adobe Account Deletion manager class to launch the account deletion workflow. On completing or canceling/erroring out of
 * the workflow, the provided callback is executed with the result.
 *
 */

class AdobeAccountDeletionManager private constructor(
    private val launcherActivity : WeakReference<AppCompatActivity>,
    private val accountDeletionCallback: IAdobeAuthAccountDeletionCallback,
    private val theme: AdobeAuthSessionTheme = AdobeAuthSessionTheme.AUTH_SESSION_THEME_NOT_SPECIFIED,
    private val intentFlags : Int = 0
) : Observer {
    companion object {
        const val ACCOUNT_DELETION_TAG = "ACCOUNT_DELETION"
        const val THEME_INTENT_KEY = "theme"

        /**
         * This method fetches the type of the signed in user. If it is a type 1 user, further checks are made to determine whether or
         * not the in-product account deletion UI should be shown to the user.
         *
         * @param completionCallback is the callback that is executed with the boolean result of whether or not the UI should be shown
         * @param errorCallback is the callback that is executed if an error occurs while getting the cluster info
         */
        fun shouldShowAccountDeletionUI(completionCallback : IAdobeGenericCompletionCallback<Boolean>, errorCallback : IAdobeGenericErrorCallback<AdobeAuthException>) {
            // Only an authenticated type 1 user reaches the cluster lookup. Every other case
            // completes with false right away.
            if (AdobeAuthManager.sharedAuthManager().isAuthenticated() && AdobeUserType.fromString(AdobeAuthIdentityManagementService.getSharedInstance().getAccountType()) == AdobeUserType.ADOBE_USER_TYPE_1) {
                AdobeAuthIdentityManagementService.getSharedInstance().getAccountClusters({ boolean ->
                    AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "shouldShowAccountDeletionUI: ${boolean}")
                    completionCallback.onCompletion(boolean)
                }, { error ->
                    AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "shouldShowAccountDeletionUI: {${error}.description}")
                    errorCallback.onError(error)
                })
            } else {
                AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "shouldShowAccountDeletionUI: anonymous/non-type1 user")
                completionCallback.onCompletion(false)
            }
        }
    }
    /**
     * Builder for AdobeAccountDeletionManager.
     *
     * @param launcherActivity the Activity to launch the Account Deletion Workflow from.
     * @param callback the object to call back with the status of the Account Deletion operation.
     */
    class Builder(var launcherActivity : WeakReference<AppCompatActivity>, var callback : IAdobeAuthAccountDeletionCallback) {
        var theme : AdobeAuthSessionTheme = AdobeAuthSessionTheme.AUTH_SESSION_THEME_NOT_SPECIFIED
        var intentFlags : Int = 0
        fun withTheme(theme : AdobeAuthSessionTheme) : Builder {
            this.theme = theme
            return this
        }
        fun withIntentFlags(intentFlags: Int) : Builder {
            this.intentFlags = intentFlags
            return this
        }
        fun build() : AdobeAccountDeletionManager {
            return AdobeAccountDeletionManager(launcherActivity, callback, theme, intentFlags = intentFlags)
        }
    }
    /**
     * Launch the Account Deletion UX Flow from the supplied Activity.
     *
     * If the launcher activity is gone, the callback receives an error instead.
     */

    fun launchAccountDeletionWorkflow() {
        // Holding the activity weakly keeps the manager from extending its lifetime. If it has
        // been collected, the caller gets an error instead of a launch.
        val launchActivity = launcherActivity.get()
        if(launchActivity == null) {
            accountDeletionCallback.onError(AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR, hashMapOf("error_description" to "Launcher Activity null")))
            return
        }
        // When the WebView is too old, only the update dialog is shown. The callback is not called
        // on this path and no observer is registered.
        val isValidVersion = Util.isWebViewCompatibleWithLatestJS(launchActivity)
        if(!isValidVersion) {
            showAlertDialogToUpdateWebView(launchActivity)
            return
        }
        // Registration happens after both early returns, so a launch that stops early leaves no
        // observer. It also happens before the activity starts, so a notification posted while the
        // activity launches still reaches update.
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().addObserver(AdobeInternalNotificationID.AdobeAccountDeletionNotification, this)

        val intent = Intent(
            launchActivity,
            AccountDeletionActivity::class.java
        )
        // addFlags ORs these bits into the intent, so the default 0 leaves the intent's flags
        // unchanged.
        intent.addFlags(intentFlags)
        // The theme travels as its value under THEME_INTENT_KEY.
        intent.putExtra(THEME_INTENT_KEY, theme.value)

        launchActivity.startActivityForResult(intent, 0)
    }

    private fun showAlertDialogToUpdateWebView(appCompatActivity: AppCompatActivity) {
        val dialog = SpectrumDialog()
        dialog.setTitle(appCompatActivity.getString(R.string.adobe_csdk_account_deletion_update_webview_title))
        dialog.setContent(appCompatActivity.getString(R.string.adobe_csdk_account_deletion_update_webview_description))
        dialog.setPrimaryButtonText(appCompatActivity.getString(R.string.adobe_csdk_account_deletion_update_webview_continue_button))
        dialog.setSecondaryButtonText(appCompatActivity.getString(R.string.adobe_csdk_account_deletion_update_webview_close_button))
        dialog.setPrimaryButtonClickListener {
            openWebViewAppInPlayStore(appCompatActivity)
            dialog.dismiss()
        }
        dialog.setSecondaryButtonClickListener {
            dialog.dismiss()
        }
        dialog.show(appCompatActivity.supportFragmentManager, "fragment")
    }

    private fun openWebViewAppInPlayStore(appContext: Context): Unit {
        var webViewPackageName = "com.google.android.webview"

        try {
            // Find out the package name of the current WebView provider -
            val currentWebViewPackage = WebViewCompat.getCurrentWebViewPackage(appContext)
            if (currentWebViewPackage != null) {
                // The package of the current WebView provider is used. If it cannot be
                // determined, the default package name above is kept.
                webViewPackageName = currentWebViewPackage.packageName
            } else {
                AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "Current WebView package not found")
            }

            // market: needs an installed store app. When none handles it,
            // ActivityNotFoundException falls through to the https store page below.
            appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$webViewPackageName")))
        } catch (e: ActivityNotFoundException) {
            appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$webViewPackageName"))
            )
        } catch (e: Exception) {
            AdobeLogger.log(Level.ERROR, ACCOUNT_DELETION_TAG, "error opening play store ${e.message}")
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        // arg must be an AdobeNotification, or this cast throws.
        val notification : AdobeNotification = arg as AdobeNotification
        if(notification.id == AdobeInternalNotificationID.AdobeAccountDeletionNotification) {
            // The notification info must carry an AccountDeletionStatus under "status". "error" is
            // optional; a missing error is read as null.
            val status = notification.info["status"] as AccountDeletionStatus
            val error = notification.info["error"] as AdobeAuthException?
            when(status) {
                AccountDeletionStatus.WORKFLOW_COMPLETED -> {
                    accountDeletionCallback.onCompletion()
                    AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "complete")
                }
                // If the workflow is still STARTED when the notification arrives, it ended without
                // completing, and that is reported to the caller as a user cancellation.
                AccountDeletionStatus.WORKFLOW_STARTED -> {
                    accountDeletionCallback.onError(AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED))
                    AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "user cancelled")
                }
                AccountDeletionStatus.ERROR -> {
                    if(error != null) {
                        accountDeletionCallback.onError(error)
                        AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "error: ${error.description}")
                    } else {
                        // ERROR with no attached exception becomes a generic unknown-error
                        // exception, so onError always receives a non-null exception.
                        accountDeletionCallback.onError(AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR))
                        AdobeLogger.log(Level.DEBUG, ACCOUNT_DELETION_TAG, "unknown error")
                    }
                }
            }
            // The observer is removed after any deletion notification is handled, so each launch
            // reports to the callback at most once. Launching again registers it anew.
            AdobeLocalNotificationCenter.getDefaultNotificationCenter().removeObserver(AdobeInternalNotificationID.AdobeAccountDeletionNotification, this)
        }
    }

    enum class AccountDeletionStatus {
        WORKFLOW_STARTED,
        ERROR,
        WORKFLOW_COMPLETED
    }
}
