package com.adobe.creativesdk.foundation.adobeinternal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;

/**
 * The auth manager that the app holds: sign-in, sign-out and the session state.
 */
public class AdobeUXAuthManagerRestricted {
    private static AdobeUXAuthManagerRestricted sharedAuthManagerRestricted;

    public static synchronized AdobeUXAuthManagerRestricted getSharedAuthManagerRestricted() {
        if (sharedAuthManagerRestricted == null) {
            sharedAuthManagerRestricted = new AdobeUXAuthManagerRestricted();
        }
        return sharedAuthManagerRestricted;
    }

    public void login(AdobeAuthSessionLauncher launcher) {
    }

    public void logout() {
    }
}
