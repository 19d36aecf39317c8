/*
 * Builds an analytics event for the access platform. The constructor fixes the event type plus the
 * component name and SDK version, and the track methods then add a subtype, error details or a
 * description to the same inherited data.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSEvent;

public class AdobeAnalyticsETSAccessPlatformEvent extends AdobeAnalyticsETSEvent {

    private static final String ADOBE_EVENT_SUBTYPE_ACCESS_PROFILE = "access_profile";
    private static final String ADOBE_EVENT_SUBTYPE_ABP_PROFILE = "abp_profile";

    public AdobeAnalyticsETSAccessPlatformEvent() {
        super(AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_ACCESS_PLATFORM.getValue());
        this.data.put(AdobeAnalyticsEventParams.Environment.AdobeEventPropertyComponentName.getValue(), "access_platform");
        this.data.put(AdobeAnalyticsEventParams.Environment.AdobeEventPropertyComponentVersion.getValue(), AdobeCSDKFoundation.getVersion());
    }

    /**
     * Both subtype methods write under the same subtype property key, each with its own constant
     * value.
     */
    public void trackAccessProfileEvent() {
        this.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubType.getValue(), ADOBE_EVENT_SUBTYPE_ACCESS_PROFILE);
    }

    public void trackABPProfileEvent() {
        this.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubType.getValue(), ADOBE_EVENT_SUBTYPE_ABP_PROFILE);
    }

    /**
     * Stores error and errorDescription under two separate keys, passing the strings on without
     * any check.
     */
    public void trackError(String error, String errorDescription) {
        this.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyError.getValue(), error);
        this.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyErrorDescription.getValue(), errorDescription);
    }

    public void trackInfo(String description) {
        this.data.put(AdobeAnalyticsEventParams.Core.ADOBE_EVENT_PROPERTY_DESCRIPTION.getValue(), description);
    }
}
