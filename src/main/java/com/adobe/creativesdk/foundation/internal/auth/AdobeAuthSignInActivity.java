package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.R;

/**
 * The sign-in screen, started for a result by AdobeAuthManager.login. It hosts the web-view
 * sign-in, or, on a device without WebView, the Custom Tab sign-in, whose redirect comes back to
 * this activity as a VIEW intent. It finishes with RESULT_OK once the session is kept, or with
 * RESULT_CANCELED and the error's code and description as extras.
 */
public class AdobeAuthSignInActivity extends FragmentActivity {
    public static final String ERROR_CODE = "AdobeAuthErrorCode";
    public static final String ERROR_DESCRIPTION = AdobeAuthException.ERROR_DESCRIPTION;
    private static final String SIGN_IN_FRAGMENT_TAG = "AdobeAuthSignInFragment";

    private final AuthResultHandler authResultHandler = new AuthResultHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri redirect = getIntent().getData();
        if (redirect != null) {
            // The browser opened the redirect URI: hand it to the sign-in that waits under it.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                startActivity(new Intent(this, AdobeAuthSignInActivity.class).setData(redirect)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return;
        }
        setContentView(R.layout.adobe_csdk_ux_auth_activity_container_view);
        if (getSupportFragmentManager().findFragmentByTag(SIGN_IN_FRAGMENT_TAG) == null) {
            AdobeAuthSignInFragment signInFragment = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
                    ? new WebViewSignInFragment() : new CustomChromeSignInFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.adobe_csdk_creativesdk_foundation_auth_fragment_container, signInFragment, SIGN_IN_FRAGMENT_TAG)
                    .commit();
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AdobeAuthSignInFragment signInFragment = getSignInFragment();
                if (signInFragment != null && signInFragment.shouldHandleBackPressed()) {
                    signInFragment.handleBackPressed();
                } else {
                    authResultHandler.handleResultFromIMS(new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED));
                }
            }
        });
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            authResultHandler.handleOverrideUrlCommon(intent.getDataString(), getSignInFragment());
        }
    }

    AuthResultHandler getAuthResultHandler() {
        return authResultHandler;
    }

    private AdobeAuthSignInFragment getSignInFragment() {
        return (AdobeAuthSignInFragment) getSupportFragmentManager().findFragmentByTag(SIGN_IN_FRAGMENT_TAG);
    }

    /** Returns the result: OK without an error, otherwise CANCELED with the error. */
    void finishSignIn(AdobeAuthException error) {
        Intent data = new Intent();
        if (error != null) {
            data.putExtra(ERROR_CODE, error.getErrorCode().name());
            data.putExtra(ERROR_DESCRIPTION, error.getDescription());
        }
        setResult(error == null ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
