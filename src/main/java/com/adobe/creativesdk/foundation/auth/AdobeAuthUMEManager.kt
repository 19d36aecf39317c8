/*
 * Configures and launches the UME sign-in screen as a separate activity, then turns the screen's
 * notifications into calls on an AdobeUMEObserver. Builder collects the settings, and build copies
 * them into a new manager through the private constructor. launchUME registers the manager with
 * the default local notification center and then starts UMEAuthActivity, passing the settings as
 * intent extras. update maps each notification's message string to one observer or back-press
 * callback and then unregisters the manager. The manager must come from build before launchUME is
 * called, because its lateinit fields are set only there.
 */
package com.adobe.creativesdk.foundation.auth

import android.app.Activity
import android.content.Intent
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams
import com.adobe.creativesdk.foundation.internal.auth.LoginConfig
import com.adobe.creativesdk.foundation.internal.auth.UMEAuthActivity
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * The constructor is private, so Builder.build is the only place that sets launcherActivity and
 * umeObserver.
 */
class AdobeAuthUMEManager private constructor(): Observer {
//region Variables
    companion object {
        /**
         * update chooses one of these values from the message: "skip", "close", "touchOutsideUME"
         * or "backButtonClick".
         */
        enum class  AdobeUMEDismissType {
            USER_CLICKED_SKIP_CTA,
            USER_CLICKED_CLOSE_BUTTON,
            USER_TAPPED_OUTSIDE_UME_VIEW,
            USER_PRESSED_BACK_BUTTON
        }

        //Intent keys for UME Intent extras
        const val UME_SCREEN_CLOSEABLE_INTENT_KEY = "umeScreenCloseable"
        /**
         * launchUME stores each setting in the intent under these keys.
         */
        const val UME_BACKGROUND_TRANSPARENT_INTENT_KEY = "umeBackgroundTransparent"
        const val UME_PASSKEYS_SUPPORT_INTENT_KEY = "umePasskeysSupport"
        const val UME_THEME_INTENT_KEY = "umeTheme"

        /**
         * Key in AdobeNotification.info whose String value update switches on.
         */
        const val UME_NOTIFICATION_KEY_MESSAGE = "message"
    }

    /**
     * Reading this before build assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var umeObserver: AdobeUMEObserver
    private var isUmeScreenCloseable = true
    private var isUmeBackgroundTransparent = false
    private var passkeysSupport = true
    private var umeTheme: AdobeAuthSessionTheme = AdobeAuthSessionTheme.AUTH_SESSION_THEME_NOT_SPECIFIED
    /**
     * Passed to Intent.addFlags, which ORs the value in, so 0 adds no flags.
     */
    private var intentFlags = 0
    /**
     * Stays null unless withUmeScreenNonClosable was called, so update's safe call then ignores
     * back-press attempts.
     */
    private var umeBackPressCallback: AdobeUMEBackPressCallback? = null
    /**
     * A WeakReference does not keep the activity from being garbage collected, so it may be empty
     * when launchUME runs.
     */
    private lateinit var launcherActivity: WeakReference<Activity>
//endregion

//region Constructor and Builder
    class Builder(var launcherActivity: WeakReference<Activity>, var umeObserver: AdobeUMEObserver) {
        var isUmeScreenCloseable = true
        var isUmeBackgroundTransparent = false
        var passkeysSupport = true
        var umeTheme: AdobeAuthSessionTheme = AdobeAuthSessionTheme.AUTH_SESSION_THEME_NOT_SPECIFIED
        var intentFlags = 0
        var umeBackPressCallback: AdobeUMEBackPressCallback? = null

        // Sets the callback and clears closeability together, so a non-closable screen always has
        // a handler for back attempts.
        fun withUmeScreenNonClosable(backPressCallback: AdobeUMEBackPressCallback): Builder {
            umeBackPressCallback = backPressCallback
            isUmeScreenCloseable = false
            return this
        }

        fun umeBackgroundTransparent(isUmeBackgroundTransparent: Boolean): Builder {
            this.isUmeBackgroundTransparent = isUmeBackgroundTransparent
            return this;
        }

        fun withPasskeysSupport(passkeysSupport: Boolean): Builder {
            this.passkeysSupport = passkeysSupport
            return this
        }

        // Writes straight to the shared LoginConfig when called, rather than storing the value in
        // this builder, so it takes effect even if build is never called.
        fun withSupportedProvider(supportedProviders: List<String>): Builder {
            LoginConfig.setSupportedProviders(supportedProviders)
            return this
        }
        fun withUmeTheme(umeTheme: AdobeAuthSessionTheme): Builder {
            this.umeTheme = umeTheme
            return this
        }

        fun withIntentFlags(intentFlags: Int): Builder {
            this.intentFlags = intentFlags
            return this
        }

        // Each call returns a new manager holding copies of the builder's current values.
        fun build(): AdobeAuthUMEManager {
            val umeManager = AdobeAuthUMEManager()
            umeManager.launcherActivity = this.launcherActivity
            umeManager.umeObserver = this.umeObserver
            umeManager.isUmeScreenCloseable = this.isUmeScreenCloseable
            umeManager.isUmeBackgroundTransparent = this.isUmeBackgroundTransparent
            umeManager.passkeysSupport = this.passkeysSupport
            umeManager.umeTheme = this.umeTheme
            umeManager.intentFlags = this.intentFlags
            umeManager.umeBackPressCallback = this.umeBackPressCallback
            return umeManager
        }
    }
//endregion

    fun launchUME() {
        // If the activity has been collected, nothing is registered and nothing is launched.
        launcherActivity.get()?.let { activity ->
            AdobeLocalNotificationCenter.getDefaultNotificationCenter()
                .addObserver(AdobeInternalNotificationID.AdobeUMENotification, this)
            // Registration happens before startActivityForResult so that no message from the new
            // screen can arrive unobserved.
            val intent = Intent(activity, UMEAuthActivity::class.java)
            intent.addFlags(intentFlags)
            intent.putExtra(UME_SCREEN_CLOSEABLE_INTENT_KEY, isUmeScreenCloseable)
            intent.putExtra(UME_BACKGROUND_TRANSPARENT_INTENT_KEY, isUmeBackgroundTransparent)
            intent.putExtra(UME_PASSKEYS_SUPPORT_INTENT_KEY, passkeysSupport)
            // The theme's value is stored, not the enum itself.
            intent.putExtra(UME_THEME_INTENT_KEY, umeTheme.value)

            // Start the intent for the auth session
            activity.startActivityForResult(intent, 0)
        }
    }

    //Observe UME notification for user clicks
    override fun update(o: Observable?, arg: Any?) {
        // arg must be an AdobeNotification; null or any other type makes the cast throw.
        val n = arg as AdobeNotification
        if(n.id == AdobeInternalNotificationID.AdobeUMENotification) {
            // A missing message leaves the manager registered, so a later notification can still
            // be handled.
            val message = n.info[UME_NOTIFICATION_KEY_MESSAGE] as String?
            if( message != null ) {
                // For example, "google" calls socialSignInClicked(GOOGLE), and any unlisted string
                // falls through to the empty else.
                when (message) {
                    "facebook" -> umeObserver.socialSignInClicked(AdobeSocialLoginParams.SocialProvider.FACEBOOK)
                    "apple" -> umeObserver.socialSignInClicked(AdobeSocialLoginParams.SocialProvider.APPLE)
                    "google" -> umeObserver.socialSignInClicked(AdobeSocialLoginParams.SocialProvider.GOOGLE)
                    "microsoft" -> umeObserver.socialSignInClicked(AdobeSocialLoginParams.SocialProvider.MICROSOFT)
                    "line" -> umeObserver.socialSignInClicked(AdobeSocialLoginParams.SocialProvider.LINE)
                    "create-account" -> umeObserver.signupClicked()
                    "backButtonClickAttemptedOnNonClosableUME" -> umeBackPressCallback?.handleBackPressedAttempt()
                    "skip" -> umeObserver.umeViewDismissed(AdobeUMEDismissType.USER_CLICKED_SKIP_CTA)
                    "touchOutsideUME" -> umeObserver.umeViewDismissed(AdobeUMEDismissType.USER_TAPPED_OUTSIDE_UME_VIEW)
                    "backButtonClick" -> umeObserver.umeViewDismissed(AdobeUMEDismissType.USER_PRESSED_BACK_BUTTON)
                    "close" -> umeObserver.umeViewDismissed(AdobeUMEDismissType.USER_CLICKED_CLOSE_BUTTON)
                    "sign-in" -> umeObserver.loginClicked()
                    "passkey" -> umeObserver.passkeysClicked()
                    else -> {}
                }
                // Runs after any non-null message, even an unrecognised one, so each launch
                // delivers at most one callback until launchUME registers again.
                AdobeLocalNotificationCenter.getDefaultNotificationCenter().removeObserver(AdobeInternalNotificationID.AdobeUMENotification, this)
            }
        }
    }
}
