/*
 * Pairs a user's email and sign-in provider; either may be null.
 */
package com.adobe.creativesdk.foundation.internal.auth

data class UserData(val email: String?, val provider: String?)
