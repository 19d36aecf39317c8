@file:JvmName("AdobeNetworkAnalyticsEventKt")

package com.adobe.creativesdk.foundation.internal.network.util

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams

/**
 * Logs a network error as an analytics event and immediately ends & records the event.
 *
 * @param type type of network event; {@link com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams.Type}
 * @param errorCode extracted Adobe error code
 * @param errorDesc description of the error for more context
 */
fun logNetworkAnalyticsError(type: AdobeAnalyticsEventParams.Type, errorCode: String, errorDesc: String) {
    // apply returns the event itself, so the error fields are set before endAndTrackEvent runs on
    // the same instance. The event is never kept after that.
    AdobeNetworkAnalyticsEvent(type).apply {
        trackError(errorCode, errorDesc)
    }.endAndTrackEvent()
}
