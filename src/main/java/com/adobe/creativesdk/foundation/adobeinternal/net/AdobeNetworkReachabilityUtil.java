/*
 * Creates one shared AdobeNetworkReachability on first use, under the class lock.
 * destorySharedInstance unregisters its network callback before dropping it, so the next
 * getSharedInstance returns a new instance with no callback. isOnline goes through
 * getSharedInstance and so creates the instance when none exists.
 */
package com.adobe.creativesdk.foundation.adobeinternal.net;

/**
 * The shared AdobeNetworkReachability, made on first use and dropped (with its notifications) by
 * destorySharedInstance.
 */
public class AdobeNetworkReachabilityUtil {
    private static AdobeNetworkReachability sharedInstance;

    private AdobeNetworkReachabilityUtil() {
    }

    public static synchronized AdobeNetworkReachability getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AdobeNetworkReachability();
        }
        return sharedInstance;
    }

    public static synchronized void destorySharedInstance() {
        if (sharedInstance != null) {
            sharedInstance.stopNotification();
            sharedInstance = null;
        }
    }

    public static boolean isOnline() {
        return getSharedInstance().isOnline();
    }
}
