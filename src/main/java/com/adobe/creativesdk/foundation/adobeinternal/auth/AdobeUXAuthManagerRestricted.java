package com.adobe.creativesdk.foundation.adobeinternal.auth;

import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.Collections;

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
        AdobeAuthManager.sharedAuthManager().login(launcher);
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }

    /** The kept session's access token, or null. */
    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }

    /** The signed-in user's profile, or null. */
    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    /**
     * When nobody is signed in, calls the callback with an error carrying the message and returns
     * true; otherwise returns false.
     */
    public boolean checkAndCallErrorIfNotAuthenticated(IAdobeGenericErrorCallback<AdobeAuthException> errorCallback, String message) {
        if (isAuthenticated()) {
            return false;
        }
        if (errorCallback != null) {
            errorCallback.onError(new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CREDENTIALS_REQUIRED,
                    Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, message)));
        }
        return true;
    }
}
