package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsDataPrivacyReporter;

/**
 * Shows the data usage notice: the legal consent layout the caller gives, above a continue
 * button. Continue reports the consent and tells the host activity, which observes the dismissal.
 */
public class AdobeDataUsageNoticeViewListDialogFragment extends DialogFragment {
    private static final String LEGAL_CONSENT_LAYOUT = "LEGAL_CONSENT_LAYOUT";

    /** Told when the user has read the notice and continued. */
    public interface AdobeDataUsageNoticeDialogObserver {
        void dataUsageNoticeDismissed();
    }

    /**
     * @param activity the host activity; it implements AdobeDataUsageNoticeDialogObserver
     * @param legalConsentLayout the layout resource of the notice's text
     */
    public static AdobeDataUsageNoticeViewListDialogFragment getInstance(Activity activity, int legalConsentLayout) {
        AdobeDataUsageNoticeViewListDialogFragment fragment = new AdobeDataUsageNoticeViewListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(LEGAL_CONSENT_LAYOUT, legalConsentLayout);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adobe_csdk_data_usage_notice, container, false);
        int legalConsentLayout = requireArguments().getInt(LEGAL_CONSENT_LAYOUT);
        // 0 (no layout in the intent) and -1 (no extras at all) both mean the notice has no text layout.
        if (legalConsentLayout > 0) {
            inflater.inflate(legalConsentLayout, (ViewGroup) view.findViewById(R.id.adobe_csdk_data_usage_notice_content), true);
        }
        view.findViewById(R.id.adobe_csdk_data_usage_notice_continue).setOnClickListener(v -> {
            AdobeAnalyticsDataPrivacyReporter.reportNoticeConsent();
            ((AdobeDataUsageNoticeDialogObserver) requireActivity()).dataUsageNoticeDismissed();
        });
        return view;
    }
}
