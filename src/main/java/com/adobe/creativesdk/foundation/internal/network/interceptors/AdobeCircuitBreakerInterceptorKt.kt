/*
 * Counts 5xx except 507 as failure: 503 yes, 507 no.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import okhttp3.Response

internal fun Response.didFail(): Boolean {
    return this.code > 499 && this.code < 600 && this.code !=507
}
