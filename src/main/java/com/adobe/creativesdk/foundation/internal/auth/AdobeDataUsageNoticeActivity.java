package com.adobe.creativesdk.foundation.internal.auth;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * This class encapsulates functionality required to display data usage
 * information to the end user.
 *<P>
 * It is really just a skeleton Activity
 * that contains a DialogFragment.
 *</P>
 * The legal consent information is passed to the Fragment
 * in a Bundle with the key being
 * <I>LEGAL_CONSENT_LAYOUT</I>  The value associated with that key
 * must be a layout resource id.
 */
public class AdobeDataUsageNoticeActivity extends AppCompatActivity implements AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver {

    private static final String HIDE_STATUS_BAR_KEY = "HIDE_STATUS_BAR";

    private final AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver defaultObserver =
            new AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver() {
        @Override
        public void dataUsageNoticeDismissed() {
            /**
             * Do nothing
             */
        }
    };
    private AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver dataUsageNoticeDialogObserver = defaultObserver;
    private int legalConsentLayoutResId = -1;
    private boolean hideStatusBar = false;

    /**
     * Enabled from the start, so the dispatcher consumes every back press. The only exit is
     * dataUsageNoticeDismissed.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back presses are intentionally ignored.
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is attached, because requestWindowFeature is only accepted
        // before the window's content is set; moving it after the fragment launch breaks the
        // fullscreen path.
        hideStatusBarIfApplicable(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        // Replaces the no-op default observer with the one the shared auth manager currently
        // holds.
        dataUsageNoticeDialogObserver =
                AdobeAuthManager.sharedAuthManager().getCurrentDataUsageNoticeDialogObserver();
        launchConsentDialogFragment(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LEGAL_CONSENT_LAYOUT", legalConsentLayoutResId);
        outState.putBoolean(HIDE_STATUS_BAR_KEY, hideStatusBar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the dialog launch there reads savedInstanceState directly
        // instead of these fields.
        legalConsentLayoutResId = savedInstanceState.getInt("LEGAL_CONSENT_LAYOUT");
        hideStatusBar = savedInstanceState.getBoolean(HIDE_STATUS_BAR_KEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Disable the transition animation.
        overridePendingTransition(0,0);
    }

    @Override
    public void dataUsageNoticeDismissed() {
        // The observer is notified before the activity finishes.
        dataUsageNoticeDialogObserver.dataUsageNoticeDismissed();
        finish();
    }

    /**
     * Resolution order is the field, then the intent extra, then the saved state. The result is
     * cached in the field, so later calls skip the lookups.
     */
    private int getLegalConsentLayoutResourceId(final Bundle savedInstanceState) {
        // -1 means "not yet resolved". Bundle.getInt returns 0 for a missing key, so 0 below means
        // the intent carried no layout.
        if (legalConsentLayoutResId == -1) {
            final Bundle arguments = getIntent().getExtras();
            if (arguments != null) {
                legalConsentLayoutResId = arguments.getInt("LEGAL_CONSENT_LAYOUT");
            }

            if ((legalConsentLayoutResId == 0) && (savedInstanceState != null)) {
                // Fall back to the saved state when the intent did not provide the layout.
                legalConsentLayoutResId = savedInstanceState.getInt("LEGAL_CONSENT_LAYOUT");
            }
        }

        return legalConsentLayoutResId;
    }

    /**
     * Saved state wins over the intent, so a recreated activity keeps its first choice. A missing
     * key yields false.
     */
    private boolean shouldHideStatusBar(final Bundle savedInstanceState) {
        final Bundle arguments = getIntent().getExtras();
        if (savedInstanceState != null) {
            // Restore the setting from the saved state.
            hideStatusBar = savedInstanceState.getBoolean(HIDE_STATUS_BAR_KEY);
        } else if (arguments != null) {
            // Attempt to get it from the intent
            hideStatusBar = arguments.getBoolean(HIDE_STATUS_BAR_KEY);
        }

        return hideStatusBar;
    }

    private void hideStatusBarIfApplicable(final Bundle savedInstanceState) {
        if (shouldHideStatusBar(savedInstanceState)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void launchConsentDialogFragment(final Bundle savedInstanceState) {
        final AdobeDataUsageNoticeViewListDialogFragment openConsentDialogFragment =
                AdobeDataUsageNoticeViewListDialogFragment.getInstance(this, getLegalConsentLayoutResourceId(savedInstanceState));
        final FragmentManager fragManager = getSupportFragmentManager();
        final FragmentTransaction tx = fragManager.beginTransaction();
        // replace rather than add, so a recreated activity swaps out the restored fragment instead
        // of stacking a second one.
        tx.replace(android.R.id.content, openConsentDialogFragment, "consentDialog");
        tx.commit();
    }

    @Override
    public void onBackPressed() {
        /**
         * This activity doesn't support back press behaviour
         */
    }
}
