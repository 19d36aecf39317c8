/*
 * Reports a guest access token with a new-user flag, or an error.
 */
package com.adobe.creativesdk.foundation.internal.auth.guestToken

interface GuestAccessTokenCallback {
    fun onSuccess(accessToken: String?, isNewGuestUser: Boolean)
    fun onError(exception: GuestUserException?)
}
