/*
 * Each event's type string comes from a Type constant's getValue(). trackError records the code
 * through the inherited trackErrorCode, then puts the description under "event.error_description".
 * trackInfo puts its text under "event.description". Both methods write into the inherited data
 * map.
 */
package com.adobe.creativesdk.foundation.adobeinternal.tokenleak.analytics;

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSEvent;

/**
 * An analytics event of token-leak prevention: an error with its code, or a piece of information.
 */
public class AdobeAnalyticsETSTokenLeakEvent extends AdobeAnalyticsETSEvent {

    public AdobeAnalyticsETSTokenLeakEvent(AdobeAnalyticsEventParams.Type eventType) {
        super(eventType.getValue());
    }

    public void trackError(String errorCode, String errorDescription) {
        trackErrorCode(errorCode);
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorDescription.getValue(), errorDescription);
    }

    public void trackInfo(String description) {
        data.put(AdobeAnalyticsEventParams.Core.ADOBE_EVENT_PROPERTY_DESCRIPTION.getValue(), description);
    }
}
