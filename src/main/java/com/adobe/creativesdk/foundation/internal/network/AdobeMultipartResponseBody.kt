/*
 * Holds the ordered list of parts that make up a multipart response body.
 */
package com.adobe.creativesdk.foundation.internal.network

internal data class AdobeMultipartResponseBody(val parts: List<AdobeMultipart>)
