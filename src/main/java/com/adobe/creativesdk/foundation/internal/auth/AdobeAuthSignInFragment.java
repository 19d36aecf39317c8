package com.adobe.creativesdk.foundation.internal.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachability;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.common.AdobeAuthErrorViewFragment;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.spectrum.spectrumcircleloader.SpectrumCircleLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

/**
 * Base of the sign-in screens hosted by AdobeAuthSignInActivity: when started, it checks the
 * network and loads the identity service's sign-in page once; the page's redirect goes to the
 * activity's AuthResultHandler. Subclasses show the page (web view or Custom Tab).
 */
public abstract class AdobeAuthSignInFragment extends Fragment {
    static final String UI_TYPE = "UI_TYPE";

    int mUIType;
    AuthResultHandler mAuthResultHandler;
    AdobeAuthErrorViewFragment mErrorFragment;
    SpectrumCircleLoader spectrumCircleLoader;
    View mErrorView;
    AdobeNetworkReachability mNetReachability;
    boolean mLoaded;
    boolean mErrorCondition;
    boolean tokenReceived;
    boolean mProxyRequired;
    boolean mProxyCredentialsEntered;
    // The Adobe ID account the apps signed alike share (AdobeCSDKAdobeIDAuthenticatorCC).
    static final String SHARED_ACCOUNT_TYPE = "com.adobe.creativesdk.foundation.auth.adobeID.CC";
    static final String SHARED_TOKEN_TYPE = "AdobeID access";
    private boolean mSharedTokenTried;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mAuthResultHandler = ((AdobeAuthSignInActivity) context).getAuthResultHandler();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUIType = getArguments().getInt(UI_TYPE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.adobe_csdk_ux_auth_fragment_view, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mLoaded) {
            performWork();
        }
    }

    /**
     * Whether the page may be loaded now: not once the token arrived, nor while offline, nor while
     * the shared account is tried.
     */
    boolean performWork() {
        if (tokenReceived) {
            return false;
        }
        if (mNetReachability != null && !mNetReachability.isOnline()) {
            handleError(getString(R.string.adobe_csdk_common_error_view_no_internet_connection));
            return false;
        }
        if (shouldTrySignInThroughSharedAdobeIdAuthToken()) {
            signInThroughSharedAdobeIdAuthToken();
            return false;
        }
        return true;
    }

    /** Marks the page as loaded; false when it already is. */
    protected boolean loadURL() {
        if (mLoaded) {
            return false;
        }
        mLoaded = true;
        mErrorCondition = false;
        return true;
    }

    protected abstract void loadURLInView(URL url);

    URL getSignInOrSignUpUrl() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getSignInURL();
    }

    /** Sign-in goes first through the shared Adobe ID account, when the device holds one. */
    boolean shouldTrySignInThroughSharedAdobeIdAuthToken() {
        return !mSharedTokenTried && AccountManager.get(requireContext()).getAccountsByType(SHARED_ACCOUNT_TYPE).length > 0;
    }

    /**
     * Asks the account manager for the shared account's token and keeps a session with it; without
     * a token, or when the identity service refuses it, performWork goes on to the page.
     */
    private void signInThroughSharedAdobeIdAuthToken() {
        mSharedTokenTried = true;
        AccountManager accountManager = AccountManager.get(requireContext());
        Account account = accountManager.getAccountsByType(SHARED_ACCOUNT_TYPE)[0];
        accountManager.getAuthToken(account, SHARED_TOKEN_TYPE, null, false, future -> {
            String token = null;
            try {
                token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                AdobeLogger.log(Level.WARN, "Authentication", "Shared Adobe ID token not read", e);
            }
            if (!isAdded()) {
                return;
            }
            if (token == null) {
                performWork();
                return;
            }
            AdobeAuthIdentityManagementService.getSharedInstance().signInWithSharedAccessToken(token,
                    profile -> {
                        if (isAdded()) {
                            ((AdobeAuthSignInActivity) requireActivity()).finishSignIn(null);
                        }
                    }, error -> {
                        if (isAdded()) {
                            performWork();
                        }
                    });
        }, null);
    }

    void handleError() {
        showError(getString(R.string.adobe_csdk_common_error_view_unknown_authenticate_error));
    }

    void handleError(String errorMessage) {
        showError(errorMessage);
    }

    /**
     * Shows the message in the error view. A screen without one (the Custom Tab) ends the sign-in
     * with the message instead.
     */
    void showError(String message) {
        AdobeLogger.log(Level.ERROR, "Authentication", "Sign-in error: " + message);
        mErrorCondition = true;
        if (mErrorView == null) {
            mAuthResultHandler.handleResultFromIMS(new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
                    Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, message)));
            return;
        }
        mErrorFragment.setMessage(message);
        mErrorView.setVisibility(View.VISIBLE);
        spectrumCircleLoader.setVisibility(View.GONE);
    }

    void showSpinnerAsTokenReceived() {
        tokenReceived = true;
        if (spectrumCircleLoader != null) {
            spectrumCircleLoader.setVisibility(View.VISIBLE);
        }
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    public boolean shouldHandleBackPressed() {
        return false;
    }

    public void handleBackPressed() {
    }
}
