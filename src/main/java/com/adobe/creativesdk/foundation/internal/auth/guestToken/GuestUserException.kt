/*
 * Wraps a guest user failure with an error code and a data map. When the cause is an
 * AdobeNetworkException, its HTTP response and status code are exposed; otherwise both are null.
 */
package com.adobe.creativesdk.foundation.internal.auth.guestToken

import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException
import com.adobe.creativesdk.foundation.network.AdobeNetworkException

import java.util.HashMap

class GuestUserException(
    val errorCode: GuestUserErrorCode,
    data: HashMap<String, Any>,
    override val cause: Exception? = null
) : AdobeCSDKException(data) {

    override fun getDescription(): String {
        // Uses the cause's message, or a fixed fallback when either the cause or its message is
        // missing.
        return cause?.message ?: "Unknown error"
    }

    val networkResponse: AdobeNetworkHttpResponse? =
        when (cause) {
            is AdobeNetworkException -> cause.response
            else -> null
        }

    val networkResponseErrorCode: Int? =
        when (cause) {
            is AdobeNetworkException -> cause.statusCode
            else -> null
        }
}
