/*
 * Retries only on 5xx, excluding 507; 500 and 503 retry.
 */
package com.adobe.creativesdk.foundation.internal.network.interceptors

import okhttp3.Response

fun Response.shouldRetry(): Boolean {
    return this.code > 499 && this.code < 600 && this.code != 507
}
