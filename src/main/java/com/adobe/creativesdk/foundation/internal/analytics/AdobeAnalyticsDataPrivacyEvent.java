/*
 * Builds and sends analytics events about data privacy choices: a user's opt-in or opt-out from a
 * settings view, and acceptance of a just-in-time usage notice. Each report method fills the
 * inherited data map with fixed sub-category, sub-type, value and view entries, then calls
 * endAndTrackEvent to emit it. consentNoticeIDForWorkflowType turns a workflow type into a content
 * ID that joins a notice ID, a consent version and the default locale's language. Notice consent
 * produces two events: a continue click on this instance and an opt-in preference on a new
 * instance.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.util.Locale;

class AdobeAnalyticsDataPrivacyEvent extends AdobeAnalyticsETSEvent {

    private static final String TAG =  AdobeAnalyticsDataPrivacyEvent.class.getSimpleName();


    private static final String ADOBE_JUST_IN_TIME_DATA_USAGE_CONSENT_VERSION = "ve2";
    private static final String ADOBE_DATA_PRIVACY_APP_USAGE_CONSENT_VERSION = "ve1";

    private static final String AdobeIngestEventValueDataPrivacyOptIn = "optIn";
    private static final String AdobeIngestEventValueDataPrivacyOptOut = "optOut";

    private static final String AdobeIngestEventTypeDataPrivacyClick = "click";
    private static final String AdobeIngestEventSubTypeDataPrivacyPreference = "preference";
    private static final String AdobeIngestEventViewTypeDataPrivacySettings = "settings";
    private static final String AdobeIngestEventWorkflowDataPrivacy = "product-improvement";
    private static final String AdobeIngestEventPropertyDataPrivacyConsent = "consent";
    private static final String AdobeIngestEventComponentNameDataPrivacy = "privacy";
    private static final String AdobeIngestEventSubTypeDataPrivacyContinue = "continue";

    /**
     * Every instance gets the click event type, including those that report preferences rather
     * than button presses.
     */
    AdobeAnalyticsDataPrivacyEvent() {
        super(AdobeIngestEventTypeDataPrivacyClick);
    }

    /**
     * Only the first two constants map to a notice; Unknown falls to the default branch and yields
     * no consent ID.
     */
    enum AdobeDataPrivacyConsentWorkflowType
    {
        AdobeDataPrivacyJustInTimeNoticeWorkflow,
        AdobeDataPrivacyAppUsagePreferenceWorkflow,
        Unknown
    }

    /**
     * Returns "noticeID;version;language", for example "mb2B;ve1;en" for the app-usage workflow
     * under an English default locale. Any workflow type without a notice ID, such as Unknown, is
     * logged as an error and gives null.
     */
    private String consentNoticeIDForWorkflowType(AdobeDataPrivacyConsentWorkflowType workflowType) {
        String consentVersion = null;
        String noticeID = null;

        switch (workflowType) {
            case AdobeDataPrivacyJustInTimeNoticeWorkflow:
                noticeID = "mb1B";
                consentVersion = ADOBE_JUST_IN_TIME_DATA_USAGE_CONSENT_VERSION;
                break;
            case AdobeDataPrivacyAppUsagePreferenceWorkflow:
                noticeID = "mb2B";
                consentVersion = ADOBE_DATA_PRIVACY_APP_USAGE_CONSENT_VERSION;
                break;
            default:
                AdobeLogger.log(Level.ERROR, TAG, "Unknown workflow type for data usage notice");
                break;
        }

        // The language is read on every call, so a locale change shows up in the next consent ID.
        String localeLanguage = Locale.getDefault().getLanguage();

        String consentString = null;
        // Checking noticeID alone is enough, because each branch that sets it also sets
        // consentVersion.
        if (noticeID != null) {
            consentString = noticeID + ";" + consentVersion + ";" + localeLanguage;
        }

        return consentString;
    }

    /**
     * Records the settings toggle: optInValue true sends "optIn", false sends "optOut", both under
     * the "preference" sub-category and sub-type with the "settings" view type.
     */
    void reportDataPrivacyUserPreference(boolean optInValue) {

        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubCategory.getValue(), AdobeIngestEventSubTypeDataPrivacyPreference);
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubType.getValue(), AdobeIngestEventSubTypeDataPrivacyPreference);

        String val = optInValue ? AdobeIngestEventValueDataPrivacyOptIn : AdobeIngestEventValueDataPrivacyOptOut;
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyValue.getValue(), val);
        data.put(AdobeAnalyticsEventParams.UI.AdobeEventPropertyUiViewType.getValue(), AdobeIngestEventViewTypeDataPrivacySettings);

        String consentID = consentNoticeIDForWorkflowType(AdobeDataPrivacyConsentWorkflowType.AdobeDataPrivacyAppUsagePreferenceWorkflow);

        // The content ID is added only when one was built; the event is still sent without it.
        if (consentID != null) {
            data.put(AdobeAnalyticsEventParams.Content.AdobeEventPropertyContentId.getValue(), consentID);
        }

        endAndTrackEvent();
    }

    /**
     * Sends nothing when no consent ID can be built; otherwise sends the click event first, then
     * the preference event, both carrying the same ID.
     */
    void reportDataPrivacyNoticeConsent() {

        String consentID = consentNoticeIDForWorkflowType(AdobeDataPrivacyConsentWorkflowType.AdobeDataPrivacyJustInTimeNoticeWorkflow);

        if (consentID != null) {
            reportDataPrivacyButtonClickWithConsentID(consentID);
            reportDataPrivacyUserConsentWithID(consentID);
        } else {
            AdobeLogger.log(Level.ERROR, TAG, "Failed to generate consent string ID");
        }
    }

    /**
     * Fills this instance's data with the workflow, the "continue" sub-type and the privacy
     * component name, so this instance then represents the click.
     */
    private void reportDataPrivacyButtonClickWithConsentID(String consentID) {

        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyWorkflow.getValue(), AdobeIngestEventWorkflowDataPrivacy);
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubCategory.getValue(), AdobeIngestEventPropertyDataPrivacyConsent);
        data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubType.getValue(), AdobeIngestEventSubTypeDataPrivacyContinue);
        data.put(AdobeAnalyticsEventParams.Content.AdobeEventPropertyContentId.getValue(), consentID);
        data.put(AdobeAnalyticsEventParams.Environment.AdobeEventPropertyComponentName.getValue(),
                AdobeIngestEventComponentNameDataPrivacy);

        endAndTrackEvent();
    }

    private void reportDataPrivacyUserConsentWithID(String consentID) {

        // Uses a separate event, so the workflow and component-name entries written into this
        // instance's data for the click are not reused here.
        AdobeAnalyticsDataPrivacyEvent dataPrivacyEvent = new AdobeAnalyticsDataPrivacyEvent();

        dataPrivacyEvent.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubCategory.getValue(), AdobeIngestEventSubTypeDataPrivacyPreference);
        dataPrivacyEvent.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertySubType.getValue(), AdobeIngestEventSubTypeDataPrivacyPreference);
        dataPrivacyEvent.data.put(AdobeAnalyticsEventParams.Core.AdobeEventPropertyValue.getValue(), AdobeIngestEventValueDataPrivacyOptIn);

        dataPrivacyEvent.data.put(AdobeAnalyticsEventParams.Content.AdobeEventPropertyContentId.getValue(), consentID);
        // The view type here is "consent", unlike the "settings" view that
        // reportDataPrivacyUserPreference uses for the same opt-in value.
        dataPrivacyEvent.data.put(AdobeAnalyticsEventParams.UI.AdobeEventPropertyUiViewType.getValue(), AdobeIngestEventPropertyDataPrivacyConsent);

        dataPrivacyEvent.endAndTrackEvent();
    }

}
