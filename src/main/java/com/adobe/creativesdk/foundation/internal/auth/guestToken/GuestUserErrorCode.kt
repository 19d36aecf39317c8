/*
 * Four error kinds with which a guest-user failure is reported.
 */
package com.adobe.creativesdk.foundation.internal.auth.guestToken

enum class GuestUserErrorCode {
    GUEST_USER_NOT_INITIALIZED,
    NETWORK_ERROR,
    UNKNOWN_GUEST_USER_ERROR,
    BAD_REQUEST
}
