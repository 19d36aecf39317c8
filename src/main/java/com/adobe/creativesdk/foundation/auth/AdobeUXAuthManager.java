package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/**
 * The auth manager the SDK's features ask whether someone is signed in.
 */
public class AdobeUXAuthManager {
    private static final AdobeUXAuthManager sharedAuthManager = new AdobeUXAuthManager();

    private AdobeUXAuthManager() {
    }

    public static AdobeUXAuthManager getSharedAuthManager() {
        return sharedAuthManager;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }
}
