/*
 * Answers whether the device is online by asking the system ConnectivityManager, which is fetched
 * from the shared application context on first use. startNotification registers one
 * default-network callback. Its onAvailable and onLost both post the same
 * AdobeNetworkStatusChangeNotification with an empty map, so an observer must call isOnline to
 * learn the new state. stopNotification unregisters that callback and clears the field, so a later
 * startNotification can register again. The callback field is the state that the synchronized
 * start and stop share.
 */
package com.adobe.creativesdk.foundation.adobeinternal.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;

import java.util.Collections;

/**
 * Whether the device is online. After startNotification, every change of the default network is
 * posted as AdobeNetworkStatusChangeNotification.
 */
public class AdobeNetworkReachability {
    /**
     * Null until first needed; getConnectivityManager fills it.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Reads the context that the holder was given, so the application context must be set before
     * the first call.
     */
    private ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public synchronized void startNotification(Context context) {
        // A second call while a callback is registered returns here, so at most one callback
        // exists and no change is posted twice.
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The notification carries no state, so observers learn whether the device is now
                // online by calling isOnline.
                postStatusChange();
            }

            @Override
            public void onLost(Network network) {
                postStatusChange();
            }
        };
        getConnectivityManager().registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * Called by AdobeNetworkReachabilityUtil.destorySharedInstance; the null check stops a
     * callback that was never registered from being unregistered, which ConnectivityManager
     * rejects.
     */
    synchronized void stopNotification() {
        if (networkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            // Clearing the field lets a later startNotification register a new callback.
            networkCallback = null;
        }
    }

    private void postStatusChange() {
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(
                new AdobeNotification(AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification, Collections.emptyMap()));
    }
}
