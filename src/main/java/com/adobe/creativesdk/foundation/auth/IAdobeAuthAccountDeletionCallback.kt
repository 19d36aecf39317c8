/*
 * Callback interface reporting whether an account deletion succeeded or failed.
 */
package com.adobe.creativesdk.foundation.auth

public interface IAdobeAuthAccountDeletionCallback {
    fun onCompletion()
    fun onError(error: AdobeAuthException)
}
