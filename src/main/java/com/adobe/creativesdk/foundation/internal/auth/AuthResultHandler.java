package com.adobe.creativesdk.foundation.internal.auth;

import android.net.Uri;

import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.util.Collections;

/**
 * Handles the sign-in page's redirect to the redirect URI: an error ends the sign-in with that
 * error; a code is exchanged for the session, and the sign-in activity then returns its result.
 */
class AuthResultHandler {
    private static final String TAG = "Authentication";
    /** The provider kept with the last sign-in: the identity service's own Adobe ID page. */
    private static final String LAST_LOGIN_PROVIDER = "AdobeID";
    /** True from the moment a code arrived until its exchange ends. */
    boolean authorizationInProgress;
    private final AdobeAuthSignInActivity signInActivity;

    AuthResultHandler(AdobeAuthSignInActivity signInActivity) {
        this.signInActivity = signInActivity;
    }

    /** Ends the sign-in with the error. */
    void handleResultFromIMS(AdobeAuthException exception) {
        authorizationInProgress = false;
        AdobeLogger.log(Level.ERROR, TAG, "Sign-in failed: " + exception.getErrorCode() + " " + exception.getMessage());
        signInActivity.finishSignIn(exception);
    }

    /**
     * @return true when the URL is the redirect URI and was handled here; false when the page may
     * load it.
     */
    boolean handleOverrideUrlCommon(String url, AdobeAuthSignInFragment signInFragment) {
        String redirectURI = AdobeAuthIdentityManagementService.getSharedInstance().getRedirectURI();
        if (url == null || !url.startsWith(redirectURI)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");
        if (error != null || code == null) {
            String description = uri.getQueryParameter("error_description");
            handleResultFromIMS(new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR,
                    Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, description != null ? description : String.valueOf(error))));
            return true;
        }
        if (authorizationInProgress) {
            return true;
        }
        authorizationInProgress = true;
        if (signInFragment != null) {
            signInFragment.showSpinnerAsTokenReceived();
        }
        AdobeAuthIdentityManagementService.getSharedInstance().exchangeCodeForSession(code, profile -> {
            authorizationInProgress = false;
            // The last sign-in (email masked) is kept for the next sign-in screen.
            LastLoginDataManager.INSTANCE.save(profile.getEmail(), LAST_LOGIN_PROVIDER);
            signInActivity.finishSignIn(null);
        }, this::handleResultFromIMS);
        return true;
    }
}
