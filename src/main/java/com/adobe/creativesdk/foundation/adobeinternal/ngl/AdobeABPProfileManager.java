package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import android.os.Handler;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeABPProfileSession;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

/**
 * Class to get Creative Cloud ABP Profile Information for applications.
 * <p/>
 * This is a singleton class and shouldn't be instantiated by the app developer.
 * <p/>
 * Application developers shouldn't assume existence of any other APIs calls from this class except
 * the {@link #getABPProfile(IAdobeGenericCompletionCallback, IAdobeGenericErrorCallback, ABPProfileQueryParams, Handler)}
 * API.
 */
public class AdobeABPProfileManager {

    private final AdobeABPProfileSession session;

    private static final String TAG = AdobeABPProfileManager.class.getSimpleName();

    /**
     * volatile is required for the double-checked locking below, so no thread can see a reference
     * to a partly constructed instance.
     */
    private static volatile AdobeABPProfileManager sharedInstance = null;

    private AdobeABPProfileManager() {
        // The session is fetched once here and reused for every request made through this manager.
        session = AdobeABPProfileSession.getSharedSession();
    }

    /**
     * Gets application specific singleton instance of the AdobeABPProfileManager.
     */
    public static AdobeABPProfileManager getSharedABPProfileManager() {
        // The outer check skips locking once the instance exists. The inner check, under the lock,
        // stops two threads that both saw null from each creating an instance.
        if (sharedInstance == null) {
            synchronized (AdobeABPProfileManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new AdobeABPProfileManager();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Gets the ABP profile of the user on the device.
     *
     * @param queryParams Parameter to decide what should be added or removed from the ABPProfile API.
     */
    public void getABPProfile(IAdobeGenericCompletionCallback<AdobeABPProfileResult> successCallback,
                              IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback,
                              ABPProfileQueryParams queryParams,
                              Handler dispatchHandler) {
        // Both callbacks must be non-null. Otherwise no request is sent and only an error is
        // logged, so the caller is never called back.
        if (successCallback != null && errorCallback != null) {
            AdobeLogger.log(Level.DEBUG, TAG, "START Time : " + System.currentTimeMillis());
            // Both outcomes log an end time, so the start and end entries bracket the request
            // however it finishes. queryParams and dispatchHandler are passed on unchecked.
            session.getABPProfile(profileJson -> {
                AdobeLogger.log(Level.DEBUG, TAG, "END Time : " + System.currentTimeMillis());
                successCallback.onCompletion(new AdobeABPProfileResult(profileJson));
            }, exception -> {
                AdobeLogger.log(Level.DEBUG, TAG, "END Time : " + System.currentTimeMillis());
                errorCallback.onError(exception);
            }, queryParams, dispatchHandler);
        } else {
            AdobeLogger.log(Level.ERROR, TAG, "Success/error callback null");
        }
    }

}
