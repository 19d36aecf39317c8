/*
 * Pairs one part's headers with a buffered source of its body bytes.
 */
package com.adobe.creativesdk.foundation.internal.network

import okhttp3.Headers
import okio.BufferedSource

internal data class AdobeMultipart(val headers: Headers, val data: BufferedSource)
