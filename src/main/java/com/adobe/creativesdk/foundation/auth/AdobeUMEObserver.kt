package com.adobe.creativesdk.foundation.auth

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams

interface AdobeUMEObserver {
    /**
     * This will be called when user clicks on any of the social sign-in button on the UME screen
     */
    fun socialSignInClicked(socialProvider: AdobeSocialLoginParams.SocialProvider)

    /**
     * This will be called when user clicks on the "Sign-up" button on the UME screen
     */
    fun signupClicked()

    /**
     * This will be called when user clicks on the "Login" button on the UME screen
     */
    fun loginClicked()

    /**
     * This will be called when user clicks on the "Passkeys" button on the UME screen
     */
    fun passkeysClicked()

    /**
     * Called for skip, close, tap outside or back press. The type says which one closed the
     * screen.
     */
    fun umeViewDismissed(dismissType: AdobeAuthUMEManager.Companion.AdobeUMEDismissType)
}
