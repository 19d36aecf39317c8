package com.adobe.creativesdk.foundation.internal.utils;

import android.os.Build;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public final class AdobeNetworkUtils {
    private AdobeNetworkUtils() {
    }

    /**
     * The User-Agent of the SDK's requests, "<app name>/<app version> (Android <release>)", or null
     * before the SDK has the application context.
     */
    public static String getUserAgent() {
        if (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext() == null) {
            return null;
        }
        return AdobeCSDKFoundation.getApplicationName() + "/" + AdobeCSDKFoundation.getApplicationVersion()
                + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
