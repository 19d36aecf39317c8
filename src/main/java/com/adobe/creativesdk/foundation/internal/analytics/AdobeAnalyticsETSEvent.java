/*
 * Holds one event as a string-keyed map that subclasses fill in place. The constructor seeds the
 * event type, and each setter overwrites any earlier value under the same key.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics (ETS) event: its properties are collected in data, then endAndTrackEvent hands
 * them to AdobeAnalyticsManager.
 */
public class AdobeAnalyticsETSEvent {
    /**
     * Subclasses write into this map directly; as a HashMap it also stores null values as entries.
     */
    protected final Map<String, Object> data = new HashMap<>();

    public AdobeAnalyticsETSEvent(String eventType) {
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyType.getValue(), eventType);
    }

    public void trackErrorCode(String errorCode) {
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorCode.getValue(), errorCode);
    }

    /**
     * Passes this map object itself rather than a copy of it, so call this after the last track
     * call.
     */
    public void endAndTrackEvent() {
        AdobeAnalyticsManager.getInstance().trackEvent(data);
    }
}
