/*
 * Shows a quota-exceeded toast for a shared or user-owned library, always on the main thread,
 * attached to a view and activity held weakly by the manager or, once those are gone, to the ones
 * registered with the shared helper singleton. The helper's showing flag is set just before the
 * toast is shown and cleared on close or when the toast view detaches, so a request made while an
 * alert is up is dropped. Attaching and detaching the toast view notify the state listeners
 * registered with the helper. Close and action button clicks go to the user action listener given
 * to the Builder, which is the only way to create a manager.
 */
package com.adobe.creativesdk.foundation.adobeinternal.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.spectrum.spectrumtoast.SpectrumToast;
import com.adobe.spectrum.spectrumtoast.SpectrumToastType;
import com.adobe.spectrum.spectrumtoast.ToastListener;

import java.lang.ref.WeakReference;
import java.util.Set;

public class AdobeLibraryOverQuotaAlertManager {
    /**
     * This class contains the data required to present the quota exceeded alert
     * to the user.
     */


    private static final int DEFAULT_ALERT_TIMEOUT_IN_MILLISECONDS = 5000;
    /**
     * Held weakly so the manager does not keep a destroyed view or activity alive; when a
     * reference is cleared, the helper's registered view or activity is used instead.
     */
    private final WeakReference<View> parentViewForAlertView;
    private final SpectrumToastType alertType;
    private final boolean upgradeEnabled;
    private final WeakReference<Activity> parentActivityForAlertView;
    private final AdobeLibraryOverQuotaAlertUserActionListener userActionListener;
    /**
     * Passed unchanged to SpectrumToast.show; the Builder default is 5000.
     */
    private final int alertTimeoutInMilliSeconds;
    private static final String TAG = AdobeLibraryOverQuotaAlertManager.class.getSimpleName();

    /**
     * Private so that instances come only from Builder.build, which always supplies both weak
     * references and the defaults.
     */
    private AdobeLibraryOverQuotaAlertManager(WeakReference<View> parentView,
                                              WeakReference<Activity> parentActivity,
                                              final boolean upgradeButtonEnabled,
                                              AdobeLibraryOverQuotaAlertUserActionListener userActionListener,
                                              SpectrumToastType alertType,
                                              final int alertTimeoutInMilliSeconds) {

        this.parentViewForAlertView = parentView;
        this.parentActivityForAlertView = parentActivity;
        this.upgradeEnabled = upgradeButtonEnabled;
        this.userActionListener = userActionListener;
        this.alertType = alertType;
        this.alertTimeoutInMilliSeconds = alertTimeoutInMilliSeconds;
    }


    public void presentAlertForSharedLibrary() {
        presentQuotaExceededAlertForLibrary(true);
    }

    public void presentAlertForUserOwnedLibrary() {
        presentQuotaExceededAlertForLibrary(false);
    }


    /**
     * Posting to the main looper lets callers use any thread, and the flag check, the toast
     * creation and the show below all run on the main thread one after another.
     */
    private void presentQuotaExceededAlertForLibrary(final boolean isLibraryShared) {

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                AdobeLibraryOverQuotaHelper libraryOverQuotaHelper = AdobeLibraryOverQuotaHelper.getSharedInstance();
                // Falls back to the helper's top activity only when the builder's activity has
                // been collected or was null; the fallback itself may also be null.
                final Activity parentActivity = parentActivityForAlertView.get() == null ?
                        AdobeLibraryOverQuotaHelper.getSharedInstance().getTopActivity() :
                        parentActivityForAlertView.get();

                // The view is resolved after the activity because its last fallback is that
                // activity's content view.
                final View parentView = getParentView(parentActivity);
                // Nothing is shown and no listener is called in this case; only a debug line is
                // logged.
                if (parentActivity == null || parentView == null) {
                    AdobeLogger.log(Level.DEBUG, TAG, "parentView and/or parentActivity is null");
                    return;
                }
                // getToastMessage can throw IllegalStateException here, before the showing flag is
                // touched, so a failed attempt leaves the flag unchanged.
                final SpectrumToast spectrumToast = initSpectrumToast(parentActivity, parentView, getToastMessage(isLibraryShared));
                // Skipped when another over-quota alert is up or the activity is finishing. The
                // flag is set before show, so a second posted request that runs later sees it as
                // true and returns.
                if (!libraryOverQuotaHelper.isShowingLibraryOverQuotaAlert() && !parentActivity.isFinishing()) {
                    libraryOverQuotaHelper.setShowingLibraryOverQuotaAlert(true);
                    AdobeLogger.log(Level.DEBUG, TAG, "Launching Library Over Quota Alert");
                    spectrumToast.show(alertTimeoutInMilliSeconds);
                }
            }

        });


    }

    /**
     * Order of choice: the builder's view, then the helper's registered top view, then the content
     * view of the activity's window. For example, if the builder's view was collected and no top
     * view was set, the toast attaches to android.R.id.content.
     */
    private View getParentView(Activity parentActivity) {
        View parentView = parentViewForAlertView.get() == null ? AdobeLibraryOverQuotaHelper.getSharedInstance().getTopView() : parentViewForAlertView.get();
        if (parentView == null && parentActivity != null && parentActivity.getWindow() != null) {
            parentView = parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        }

        return parentView;
    }

    /**
     * The message depends only on the flag: true picks the shared-library string, false the
     * owned-library string. A missing application context raises IllegalStateException, which is
     * thrown inside the posted runnable on the main thread.
     */
    private String getToastMessage(boolean isLibraryShared) {
        final Context applicationContext = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        if (applicationContext == null) {
            throw new IllegalStateException("Context should not be null");
        }
        return applicationContext.getString(isLibraryShared ? R.string.quota_exceeded_message_for_shared_library : R.string.quota_exceeded_message_for_owned_library);
    }


    /**
     * The attach-state listener is added before the toast is shown, so the first attach reaches
     * the display listeners.
     */
    private SpectrumToast initSpectrumToast(Activity parentActivity, View parentView, String toastMessage) {

        final SpectrumToast spectrumToast = new SpectrumToast(parentView, parentActivity, toastMessage);
        spectrumToast.setType(alertType);

        // The upgrade action text is set only when the builder enabled it; otherwise the toast
        // keeps its default action setup.
        if (upgradeEnabled) {
            final Context applicationContext = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
            spectrumToast.setActionButtonText(applicationContext.getString(R.string.upgrade_button));
            spectrumToast.dismissActionButton(false);
        }
        spectrumToast.getToastView().addOnAttachStateChangeListener(getToastAttachmentStateListener());
        spectrumToast.setToastListener(getSpectrumToastListener(spectrumToast));
        return spectrumToast;
    }

    /**
     * On close the toast is dismissed, the user listener is told, and the showing flag is cleared;
     * the detach listener may clear the flag again, which has no further effect.
     */
    private ToastListener getSpectrumToastListener(final SpectrumToast spectrumToast) {
        return new ToastListener() {
            @Override
            public void onClose() {
                AdobeLogger.log(Level.DEBUG, TAG, "Toast closed");
                spectrumToast.dismiss();
                userActionListener.onCloseButtonClicked();
                AdobeLibraryOverQuotaHelper.getSharedInstance().setShowingLibraryOverQuotaAlert(false);
            }


            // Only forwards the click; it neither dismisses the toast nor clears the showing flag.
            @Override
            public void onActionButtonClicked() {
                AdobeLogger.log(Level.DEBUG, TAG, "Action button clicked");
                userActionListener.onUpgradeButtonClicked();
            }
        };
    }

    /**
     * Detach clears the showing flag whatever removed the toast, so a new alert can be shown after
     * it goes away even if onClose never ran.
     */
    private View.OnAttachStateChangeListener getToastAttachmentStateListener() {
        return new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                AdobeLogger.log(Level.DEBUG, TAG, "Toast attached to window");
                notifyAlertDisplayListeners();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                AdobeLogger.log(Level.DEBUG, TAG, "Toast detached from window");
                AdobeLibraryOverQuotaHelper.getSharedInstance().setShowingLibraryOverQuotaAlert(false);
                notifyAlertDismissListeners();
            }
        };
    }

    /**
     * The helper returns a new HashSet copy, so listeners added or removed during these callbacks
     * do not change this loop.
     */
    private void notifyAlertDisplayListeners() {
        Set<AdobeLibraryOverQuotaAlertViewStateChangeListener> alertViewStateChangeListeners = AdobeLibraryOverQuotaHelper.getSharedInstance().getAlertViewStateChangeListeners();
        for (AdobeLibraryOverQuotaAlertViewStateChangeListener alertViewDisplayListener : alertViewStateChangeListeners) {
            alertViewDisplayListener.onDisplayed();
        }
    }

    private void notifyAlertDismissListeners() {
        Set<AdobeLibraryOverQuotaAlertViewStateChangeListener> alertViewStateChangeListeners = AdobeLibraryOverQuotaHelper.getSharedInstance().getAlertViewStateChangeListeners();
        for (AdobeLibraryOverQuotaAlertViewStateChangeListener alertViewDismissListener : alertViewStateChangeListeners) {
            alertViewDismissListener.onDismissed();
        }
    }


    /**
     * Builder for the {@link com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeLibraryOverQuotaAlertManager}
     */
    public static class Builder {

        private final WeakReference<Activity> parentActivityForAlertView;
        private final WeakReference<View> parentViewForAlertView;
        private final boolean enableUpgradeButtonInAlert;
        private final AdobeLibraryOverQuotaAlertUserActionListener userActionListener;
        private int alertTimeoutInMilliSeconds;
        /**
         * Type of alert to be displayed. The default is {@link SpectrumToastType#NEGATIVE}
         *
         */
        private SpectrumToastType alertType;

        /**
         * Creates a Builder for building instances of {@link com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeLibraryOverQuotaAlertManager}
         *
         * @param parentViewForAlertView       The view on which the quota exceeded alert to be attached @nonnull
         * @param parentActivityForAlertView   The parent activity @nonnull
         * @param enableUpgradeButtonInAlert   boolean flag to indicate if an 'Upgrade' button should be displayed in the alert.
         * @param userActionListener           Listener that listens for user interactions with the alert Think X and Upgrade buttons. @nonnull
         */
        public Builder(View parentViewForAlertView, Activity parentActivityForAlertView, boolean enableUpgradeButtonInAlert, AdobeLibraryOverQuotaAlertUserActionListener userActionListener) {

            // Null arguments still give valid references whose get returns null, which makes the
            // manager use the helper's registered activity and view.
            this.parentActivityForAlertView = new WeakReference<>(parentActivityForAlertView);
            this.parentViewForAlertView = new WeakReference<>(parentViewForAlertView);
            this.enableUpgradeButtonInAlert = enableUpgradeButtonInAlert;
            this.userActionListener = userActionListener;
            // Defaults that withAlertType and withAlertTimeout may replace before build.
            this.alertType = SpectrumToastType.NEGATIVE;
            this.alertTimeoutInMilliSeconds = DEFAULT_ALERT_TIMEOUT_IN_MILLISECONDS;
        }

        /**
         * Sets the type of {@link SpectrumToast}  to be displayed.
         *
         * @param alertType Type of the alert
         */
        public Builder withAlertType(SpectrumToastType alertType) {
            this.alertType = alertType;
            return this;
        }

        /**
         * Sets the duration for which the alert should be displayed. Default value is 5000 Milliseconds.
         *
         * @param alertTimeoutInMilliSeconds Duration of the alert.
         */
        public Builder withAlertTimeout(int alertTimeoutInMilliSeconds) {
            // The value is not checked here; zero or negative values go straight to
            // SpectrumToast.show.
            this.alertTimeoutInMilliSeconds = alertTimeoutInMilliSeconds;
            return this;
        }


        /**
         * Builds the instance of {@link com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeLibraryOverQuotaAlertManager}
         */
        public AdobeLibraryOverQuotaAlertManager build() {

            // Copies the builder's current values, so later builder calls do not affect managers
            // already built.
            return new AdobeLibraryOverQuotaAlertManager(parentViewForAlertView,
                    parentActivityForAlertView,
                    enableUpgradeButtonInAlert,
                    userActionListener,
                    alertType,
                    alertTimeoutInMilliSeconds);
        }
    }

    /**
     * Listener that listens for user interactions with the alert. Think X and Upgrade buttons.
     */
    public interface AdobeLibraryOverQuotaAlertUserActionListener {
        /**
         * Called when the 'Upgrade' button on the alert is clicked.
         */
        void onUpgradeButtonClicked();
        /**
         * Called when the 'Close' button on the alert is clicked.
         */
        void onCloseButtonClicked();
    }

    /**
     * Registered through the helper and called from the toast view's attach-state callbacks:
     * onDisplayed on attach, onDismissed on detach after the showing flag is cleared.
     */
    public interface AdobeLibraryOverQuotaAlertViewStateChangeListener {
        void onDisplayed();
        void onDismissed();
    }

}
