package com.adobe.creativesdk.foundation.internal.analytics;

/**
 * Reports the user's data-privacy choices as analytics events: the app-usage preference (the
 * opt-in switch, through AdobeAnalyticsManager) and the consent given on the data usage notice.
 */
public final class AdobeAnalyticsDataPrivacyReporter {
    private AdobeAnalyticsDataPrivacyReporter() {
    }

    public static void reportUserPreference(boolean optIn) {
        new AdobeAnalyticsDataPrivacyEvent().reportDataPrivacyUserPreference(optIn);
    }

    public static void reportNoticeConsent() {
        new AdobeAnalyticsDataPrivacyEvent().reportDataPrivacyNoticeConsent();
    }
}
