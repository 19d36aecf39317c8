package com.adobe.creativesdk.foundation.adobeinternal.auth;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is responsible for holding references to Activity and View on which the SpectrumToast is to be attached, and listeners for various view states like displayed and dismissed. Listeners must be registered using {@link #addAlertViewStateChangeListener(com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener)} Views and Activities references are internally added and checked when the SpectrumToast is accessed.
 */
public class AdobeLibraryOverQuotaHelper {
    /**
     * Copy-on-write set, so add and remove may run on any thread while a notification is in
     * progress. A listener added twice is stored once.
     */
    private final CopyOnWriteArraySet<AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener> alertViewStateChangeListeners = new CopyOnWriteArraySet<>();
    private static AdobeLibraryOverQuotaHelper instance;
    private static final String TAG = AdobeLibraryOverQuotaHelper.class.getSimpleName();
    /**
     * Starts as an empty reference so get() returns null, and the manager falls through to its
     * next fallback.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private WeakReference<View> view = new WeakReference<>(null);

    /**
     * Flag to determine if a quota exceeded alert is being displayed at any given point of time.
     */
    private boolean isShowingLibraryOverQuotaAlert;

    private AdobeLibraryOverQuotaHelper() {
    }


    /**
     * Singleton instance
     */
    static public synchronized AdobeLibraryOverQuotaHelper getSharedInstance() {
        if (instance == null) {
            instance = new AdobeLibraryOverQuotaHelper();
        }

        return instance;
    }

    /**
     * Adds the activity to which the SpectrumToast has to be attached in the case of over quota for library
     * Note that this has to be on the main thread.
     */
    public void setActivity(Activity activity){

        if(Looper.myLooper() != Looper.getMainLooper()){
            throw new IllegalStateException("setActivity() MUST be called from UI thread");
        }
        // Held weakly, so a destroyed activity can still be collected. A new screen must register
        // itself again.
        this.activity = new WeakReference<Activity>(activity);
    }

    /**
     * Adds the view to which the SpectrumToast has to be attached in the case of over quota for library.
     * Note that this has to be on the main thread.
     */
    public void setView(View view){

        if(Looper.myLooper() != Looper.getMainLooper()){
            throw new IllegalStateException("setView() MUST be called from UI thread");
        }

        this.view = new WeakReference<View>(view);

    }

    Activity getTopActivity(){
        return activity.get();
    }

    View getTopView(){
        return  view.get();
    }

    public void addAlertViewStateChangeListener(AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener alertViewStateChangeListener) {
        alertViewStateChangeListeners.add(alertViewStateChangeListener);
    }

    public void removeAlertViewStateChangeListener(AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener alertViewStateChangeListener) {
        alertViewStateChangeListeners.remove(alertViewStateChangeListener);
    }

    Set<AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener> getAlertViewStateChangeListeners() {
        // Returns a snapshot, so adds or removes after this call do not change a notification loop
        // already running.
        return new HashSet<AdobeLibraryOverQuotaAlertManager.AdobeLibraryOverQuotaAlertViewStateChangeListener>(alertViewStateChangeListeners);
    }

    boolean isShowingLibraryOverQuotaAlert() {

        AdobeLogger.log(Level.DEBUG, TAG, "Library Over Quota Alert is being shown : " + isShowingLibraryOverQuotaAlert);
        return isShowingLibraryOverQuotaAlert;
    }

    void setShowingLibraryOverQuotaAlert(boolean showingLibraryOverQuotaAlert) {
        isShowingLibraryOverQuotaAlert = showingLibraryOverQuotaAlert;
    }


}
