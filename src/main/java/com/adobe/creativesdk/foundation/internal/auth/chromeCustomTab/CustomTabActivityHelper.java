/*
 * Opens pages in a Custom Tab of a browser that supports them, or hands them to the caller's
 * fallback when none does, and separately keeps one binding to that browser's Custom Tabs service.
 * bindCustomTabsService sets up the connection, whose callbacks fill or clear the client and
 * session fields and relay to the ConnectionCallback; getSession hands out a session only while a
 * client is connected, and unbindCustomTabsService resets all of this state.
 */
package com.adobe.creativesdk.foundation.internal.auth.chromeCustomTab;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

/**
 * Binds to the browser's Custom Tabs service and opens pages in a Custom Tab; where no browser
 * offers Custom Tabs, the fallback opens the page.
 */
public class CustomTabActivityHelper {
    /**
     * Set only once the service has connected, and cleared on disconnect or unbind; a non-null
     * value is what getSession and bindCustomTabsService treat as bound.
     */
    private CustomTabsClient client;
    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection connection;
    private ConnectionCallback connectionCallback;

    /** Told when the Custom Tabs service connects and disconnects. */
    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /** Opens the page when no browser offers Custom Tabs. */
    public interface CustomTabFallback {
        void openUri(Context context, Uri uri);
    }

    public static void openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        // Null means no installed browser supports Custom Tabs.
        String packageName = CustomTabsClient.getPackageName(context, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(context, uri);
            }
        } else {
            // Pinning the intent to that package keeps the page from opening in a different
            // browser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(context, uri);
        }
    }

    /**
     * The application context, so the same context binds and unbinds no matter which screen calls.
     */
    private static Context getContext() {
        return AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    /** The session of the bound service, or null while none is bound. */
    public CustomTabsSession getSession(CustomTabsCallback callback) {
        // Without a connected client any older session is dropped and null is returned; with one,
        // a session is made on the first call and reused after, so a later call's callback is not
        // used.
        if (client == null) {
            customTabsSession = null;
        } else if (customTabsSession == null) {
            customTabsSession = client.newSession(callback);
        }
        return customTabsSession;
    }

    /** Binds to the Custom Tabs service; false when no browser offers one. */
    public boolean bindCustomTabsService() {
        if (client != null) {
            return true;
        }
        String packageName = CustomTabsClient.getPackageName(getContext(), null);
        if (packageName == null) {
            return false;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {
                client = customTabsClient;
                // Asks the browser to start up ahead of the first page.
                client.warmup(0L);
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
                customTabsSession = null;
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsDisconnected();
                }
            }
        };
        return CustomTabsClient.bindCustomTabsService(getContext(), packageName, connection);
    }

    public void unbindCustomTabsService() {
        if (connection == null) {
            return;
        }
        getContext().unbindService(connection);
        client = null;
        customTabsSession = null;
        connection = null;
    }
}
