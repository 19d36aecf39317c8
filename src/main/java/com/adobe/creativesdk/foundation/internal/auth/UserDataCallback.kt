/*
 * Receives the result of a user data load, which may be null.
 */
package com.adobe.creativesdk.foundation.internal.auth

interface UserDataCallback {
    fun onUserDataLoaded(userData: UserData?)
}
