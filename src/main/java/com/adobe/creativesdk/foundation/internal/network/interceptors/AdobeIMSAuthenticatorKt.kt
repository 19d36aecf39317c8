/*
 * Helpers for re-signing a request and for counting the responses that led to the current one.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import okhttp3.Request
import okhttp3.Response

internal fun Request.signWithToken(token: String) =
    this.newBuilder()
        .header(AdobeAuthInterceptor.AUTH_HEADER_KEY, AdobeAuthInterceptor.AUTH_HEADER_PREFIX_WITH_SPACE + token)
        .build()

/**
 * Counts this response plus each priorResponse before it.
 */
internal val Response.responseCount: Int
    get() = generateSequence(this) { it.priorResponse }.count()
