package com.adobe.creativesdk.foundation.auth

/**
 * A callback to handle back press action when the ume view is not dismissible.
 * Must be passed to AdobeAuthUMEManager.Builder.withUmeScreenNonClosable, which makes the UME screen non-closable
 */
interface AdobeUMEBackPressCallback {
    /**
     * This will be called when user presses the back button on a UME view where umeScreenCloseable is false
     */
    fun handleBackPressedAttempt()
}
