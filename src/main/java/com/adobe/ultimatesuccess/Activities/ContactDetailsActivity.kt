/*
 * Shows the live chat screen and moves it into picture-in-picture when the chat is minimized. The
 * back button and LiveChat's callback both go through minimizeChat, which sets onChatMinimized and
 * enters PiP on API 26 and above. onUserLeaveHint re-enters PiP only while that flag is set, and
 * onStop clears it.
 */
package com.adobe.ultimatesuccess.Activities

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.adobe.ultimatesuccess.composeUI.LiveChat

class ContactDetailsActivity : ComponentActivity() {
    var onChatMinimized: MutableState<Boolean> = mutableStateOf(false)

    private val onBackPressedCallback = object : OnBackPressedCallback(
        true
    ) {
        // Back is consumed here and never finishes the activity; it minimizes the chat instead.
        override fun handleOnBackPressed() {
            // Handle the back button event
            minimizeChat()
        }
    }

    fun minimizeChat() {
        onChatMinimized.value = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPipMode()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LiveChat(::minimizeChat)
        }

        onBackPressedDispatcher.addCallback(
            onBackPressedCallback
        )


    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (onChatMinimized.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPipMode()
        }

    }

    /**
     * Once the flag is cleared, leaving the app does not re-enter PiP until minimizeChat runs
     * again.
     */
    override fun onStop() {
        super.onStop()
        onChatMinimized.value = false

    }

    /**
     * PictureInPictureParams needs API 26, which is why both callers check SDK_INT first.
     */
    private fun enterPipMode() {
        val aspectRatio = Rational(16, 9)
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(aspectRatio)
            .build()
        enterPictureInPictureMode(params)
    }
}
