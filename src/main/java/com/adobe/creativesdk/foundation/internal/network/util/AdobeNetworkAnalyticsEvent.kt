package com.adobe.creativesdk.foundation.internal.network.util

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSEvent

/**
 * Subclass of {@link AdobeAnalyticsETSEvent} used specifically for recording errors originating from network requests.
 *
 * @param eventType type of network event; {@link com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams.Type}
 * @constructor Create an {@link AdobeNetworkAnalyticsEvent} of the specified type.
 */
class AdobeNetworkAnalyticsEvent(eventType: AdobeAnalyticsEventParams.Type) : AdobeAnalyticsETSEvent(eventType.getValue()) {
    /**
     * Sets the property {@link com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams.Core#AdobeEventPropertyErrorType}
     * as {@link "com.adobe.csdk.network_event"}.
     * Tracks the passed-in {@code errorCode}.
     * Sets the property {@link com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams.Core#AdobeEventPropertyErrorDescription}
     * to the passed-in {@code errorDesc}.
     *
     * @param errorCode represents the Adobe errorCode
     * @param errorDesc describes the error that occurred
     */
    fun trackError(errorCode: String, errorDesc: String) {
        // The error type is always this fixed network-event string, whatever errorCode is passed,
        // so all errors from this class share one type.
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorType.getValue(), "com.adobe.csdk.network_event")
        trackErrorCode(errorCode)
        // errorDesc is stored as given. The description is written after trackErrorCode, with no
        // trimming or length limit applied here.
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorDescription.getValue(), errorDesc)
    }
}
