/*
 * Adds auth-flow properties to an analytics event. Each track method writes one entry into the
 * inherited data map under a key from AdobeAnalyticsEventParams.Core, so calling the same method
 * twice keeps only the later value. Nothing is sent until the inherited endAndTrackEvent runs.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;

/**
 * An analytics event of the sign-in and the other auth flows.
 */
public class AdobeAnalyticsETSAuthEvent extends AdobeAnalyticsETSEvent {
    private static final String SUBCATEGORY_UME = "ume";

    public AdobeAnalyticsETSAuthEvent(String eventType) {
        super(eventType);
    }

    /**
     * Writes two entries: the code through the base class's trackErrorCode, and the description.
     */
    public void trackError(String errorCode, String errorDescription) {
        trackErrorCode(errorCode);
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorDescription.getValue(), errorDescription);
    }

    /**
     * The code text is the enum constant's name, for example ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR.
     * A null errorCode throws NullPointerException here.
     */
    public void trackError(AdobeAuthErrorCode errorCode, String errorDescription) {
        trackError(errorCode.name(), errorDescription);
    }

    /** The error type of an SSL failure. */
    public void trackSSLError(String sslError) {
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorType.getValue(), sslError);
    }

    public void trackValue(String value) {
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyValue.getValue(), value);
    }

    public void trackInfo(String description) {
        data.put(AdobeAnalyticsEventParams.Core.ADOBE_EVENT_PROPERTY_DESCRIPTION.getValue(), description);
    }

    /** Marks the event as one of the bottom-sheet sign-in screen (UME). */
    public void trackUME() {
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubCategory.getValue(), SUBCATEGORY_UME);
    }
}
