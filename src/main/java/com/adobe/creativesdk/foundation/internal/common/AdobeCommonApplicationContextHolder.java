package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

/**
 * Holds the application context that the SDK was initialized with (AdobeCSDKFoundation), for the
 * SDK classes that have no context of their own.
 */
public class AdobeCommonApplicationContextHolder {
    private static final AdobeCommonApplicationContextHolder sharedHolder = new AdobeCommonApplicationContextHolder();
    private Context applicationContext;

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return sharedHolder;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
