/*
 * Hosts the UME sign-in screen as a fragment inside an otherwise bare activity. onCreate reads
 * launch options from the intent extras, picks a translucent or transparent theme before
 * super.onCreate, passes the closeable, transparency and passkey flags to a UMEViewModel, and
 * applies the requested light or dark night mode before attaching the fragment. When the screen is
 * closeable, back presses are handed to the fragment; otherwise a notification is posted and the
 * activity finishes.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionTheme
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification

internal class UMEAuthActivity : AppCompatActivity() {
    private lateinit var umeViewModel: UMEViewModel
    private val fragmentTag = "UmeFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.extras?.let {
            // setTheme has to run before super.onCreate to take effect; closeable screens, the
            // default, get the translucent style.
            setTheme(if (it.getBoolean("umeScreenCloseable", true)) R.style.AppTheme_Translucent else R.style.AppTheme_Transparent)
        }
        super.onCreate(savedInstanceState)

        // Portrait is locked only when the resource flag is set and the device is not on API level
        // O.
        if (resources.getBoolean(R.bool.portrait_only) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val factory = UMEViewModelFactory()
        // The ViewModel is scoped to this activity, so the flags set below survive the recreation
        // caused by a night mode change.
        umeViewModel = ViewModelProvider(this, factory).get(UMEViewModel::class.java)
        var incomingTheme: AdobeAuthSessionTheme? = null
        intent.extras?.let { extras ->
            incomingTheme = extras.getInt("umeTheme").let { value -> AdobeAuthSessionTheme.getInstance(value) }
            umeViewModel.setUmeScreenCloseable(extras.getBoolean("umeScreenCloseable", true))
            umeViewModel.setUmeBackgroundTransparent(extras.getBoolean("umeBackgroundTransparent", false))
            umeViewModel.setPasskeysSupported(extras.getBoolean("umePasskeysSupport", true))
        }
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Changing the local night mode recreates the activity, so the fragment is launched on the next pass
        when (incomingTheme) {
            AdobeAuthSessionTheme.AUTH_SESSION_THEME_DARK -> {
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
                // Execution continues to the fragment launch only once the configuration already
                // matches the requested mode.
                if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) return
            }

            AdobeAuthSessionTheme.AUTH_SESSION_THEME_LIGHT -> {
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) return
            }
            else -> {}
        }

        // This is set after any theme switch, so the ViewModel receives the mode the screen is
        // actually shown in.
        umeViewModel.setNightMode(currentNightMode)
        launchUMEFragment()
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations suppresses the window transition when the activity leaves
        // the foreground.
        this.overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        if (umeViewModel.umeScreenCloseable.value == true) {
            // If no fragment has the tag, there is nothing to close and the press is ignored.
            val fragment: Fragment = supportFragmentManager.findFragmentByTag(fragmentTag) ?: return
            val umeFragment: UMEFragment? = fragment as? UMEFragment
            // The fragment decides whether to consume the press itself; if not, it reports
            // backButtonClick and closes the screen.
            if (umeFragment?.shouldHandleBackPressed() == true) {
                umeFragment.handleBackPressed()
            } else {
                umeFragment?.sendNotificationAndCloseUMEScreen("backButtonClick")
            }
        } else {
            val dict = HashMap<String, Any>()
            dict["message"] = "backButtonClickAttemptedOnNonClosableUME"
            AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(AdobeNotification(
                AdobeInternalNotificationID.AdobeUMENotification, dict))
            // A non-closable screen still finishes, after the attempt has been posted under the
            // UME notification ID.
            this@UMEAuthActivity.finishAfterTransition()
        }
    }

    private fun launchUMEFragment() {
        // A fragment found by tag is reused so it keeps its state across recreation, and replace
        // on the content root prevents a duplicate from being stacked.
        var umeFragment:UMEFragment? = supportFragmentManager.findFragmentByTag(fragmentTag) as UMEFragment?
        if (umeFragment == null) umeFragment = UMEFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(android.R.id.content, umeFragment, fragmentTag)
        fragmentTransaction.commit()
    }
}
