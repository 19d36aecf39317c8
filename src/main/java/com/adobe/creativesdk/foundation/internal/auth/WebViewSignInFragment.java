/*
 * Hosts the sign-in page in a WebView that is built lazily, either when the view is created or
 * later from performWork once the base class allows it. Building it attaches it to the container
 * found in onViewCreated, turns on JavaScript, DOM storage and multiple windows, and wires a
 * chrome client for pop-up windows plus an AuthWebViewClient carrying the shared auth result
 * handler. loadURL keeps the view hidden while the sign-in URL loads, and pageLoaded reveals it
 * unless an error or token has arrived. Error and token paths hide it again, and onDestroyView
 * detaches and destroys it so a later view starts from scratch.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent;
import com.adobe.creativesdk.foundation.internal.common.AdobeAuthErrorViewFragment;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.spectrum.spectrumcircleloader.SpectrumCircleLoader;

import java.net.URL;

/**
 * Sign-in fragment that shows the sign-in page in a web view.
 */
public class WebViewSignInFragment extends AdobeAuthSignInFragment {
    /**
     * Created at most once per view lifetime by showWebViewWithSignInUpUrl and set back to null in
     * onDestroyView.
     */
    private WebView mAuthWebView;
    /**
     * Kept so onViewCreated can reattach a surviving web view to the same client and loadURL can
     * set its observer URL and timeout.
     */
    private AuthWebViewClient mWebViewClient;
    /**
     * Set in onViewCreated; showWebViewWithSignInUpUrl needs it to be non-null before it adds the
     * web view.
     */
    private ViewGroup mAuthViewContainer;
    @Override
    public void onDestroy() {
        // Normally already null here because onDestroyView clears it; it stays set only if that
        // teardown threw before the assignment.
        if (mAuthWebView != null) {
            mAuthWebView.stopLoading();
        }
        super.onDestroy();
    }

    protected void setWebViewClient() {
        // WebView calls onCreateWindow below only while multiple-window support is enabled.
        mAuthWebView.getSettings().setSupportMultipleWindows(true);
        mAuthWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Pop-ups not started by the user are reported to analytics; the hit-test extra is
                // read here on the calling thread and only the string is handed to the executor.
                if (!isUserGesture) {
                    final String data = view.getHitTestResult().getExtra();
                    AdobeCSDKFoundation.getAnalyticsExecutorService().execute(() -> {
                        AdobeAnalyticsETSAuthEvent track = new AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.AdobeEventTypeAppLogin.getValue());
                        if (TextUtils.isEmpty(data)) {
                            track.trackError(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, "WebViewSignIn : target is blank. User gesture is false and Data is null");
                        } else {
                            track.trackError(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, "WebViewSignIn : target is blank. User gesture is false for redirect url " + data);
                        }
                        track.endAndTrackEvent();
                    });
                }
                // A true result tells the WebView a new window was supplied; otherwise an error is
                // shown and false lets it drop the request.
                if (AdobeAuthUIHelper.handleWhenTargetIsBlank(view, mAuthViewContainer, resultMsg)) {
                    return true;
                }
                showError(WebViewSignInFragment.this.getString(R.string.adobe_csdk_browser_required));
                return false;
            }
        });

        AdobeAuthUIHelper.setWebViewTheme(mAuthWebView);

        mWebViewClient = new AuthWebViewClient(this);
        // The result handler is set before the client is installed, so the client has it from the
        // first page event.
        mWebViewClient.setAuthResultHandler(mAuthResultHandler);
        mAuthWebView.setWebViewClient(mWebViewClient);
    }

    private void showWebViewWithSignInUpUrl() {
        // Acts only on the first call with an attached activity; later calls return without doing
        // anything while the web view exists.
        if (mAuthWebView == null && getActivity() != null) {

            mAuthWebView = new WebView(getActivity());
            mAuthWebView.setClipChildren(false);
            mAuthWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mAuthWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            WebSettings webSettings = mAuthWebView.getSettings();
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // The web view is added to the container before setWebViewClient configures it.
            mAuthViewContainer.addView(mAuthWebView);
            setWebViewClient();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAuthViewContainer = view.findViewById(R.id.adobe_csdk_creativesdk_foundation_auth_webview_container);
        FragmentManager fragmentManager = getFragmentManager();
        // Reattaches a web view that outlived the previous view hierarchy and gives it the stored
        // client again.
        if (mAuthWebView != null) {
            mAuthViewContainer.addView(mAuthWebView);
            mAuthWebView.setWebViewClient(mWebViewClient);
        }

        // When sign-in through a shared token is attempted, no web view is built here; performWork
        // builds it later if that path falls through.
        if (!shouldTrySignInThroughSharedAdobeIdAuthToken()) {
            showWebViewWithSignInUpUrl();
        }

        // A fresh error fragment replaces whatever occupies the error slot each time the view is
        // created.
        mErrorFragment = new AdobeAuthErrorViewFragment();
        fragmentManager.beginTransaction().replace(R.id.adobe_csdk_creativesdk_foundation_auth_signin_error, mErrorFragment).commit();

        spectrumCircleLoader = view.findViewById(R.id.adobe_csdk_creativesdk_foundation_auth_progressBar);
        spectrumCircleLoader.setIndeterminate(true);
        mErrorView = view.findViewById(R.id.adobe_csdk_creativesdk_foundation_auth_signin_error);
        mNetReachability = AdobeNetworkReachabilityUtil.getSharedInstance();
    }

    @Override
    public void onDestroyView() {
        mNetReachability = null;

        String error = null;

        try {
            if (mAuthWebView != null) {
                // Removal comes before destroy so the view is detached from the hierarchy it is
                // torn down from.
                mAuthViewContainer.removeView(mAuthWebView);

                // Clearing the client first stops any further page callbacks from reaching this
                // fragment during destruction.
                mAuthWebView.setWebViewClient(null);
                mAuthWebView.destroy();
                mAuthWebView = null;
                // Resets the loaded flag so the next view loads the page again.
                mLoaded = false;
            }
        } catch (IllegalArgumentException illegalException) {
            error = "WebViewDestroyIllegalArgumentException" + (illegalException.getMessage() != null ? illegalException.getMessage() : "");
            AdobeLogger.log(Level.ERROR, "Authentication", error);
        } catch( Exception ex) {
            error = "WebViewDestroyException" + (ex.getMessage() != null ? ex.getMessage() : "");
            AdobeLogger.log(Level.ERROR, "Authentication", error);
        }

        // Each caught failure builds a non-empty message from its prefix, so this reports exactly
        // the cases that threw.
        if (!TextUtils.isEmpty(error)) {
           AdobeAnalyticsETSAuthEvent track = new AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.AdobeEventTypeAppLogin.getValue());
           track.trackError(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, error);
           track.endAndTrackEvent();
        }
        super.onDestroyView();
    }

    /**
     * If the web view is visible and there's something to go back to, just go back in history.
     *
     * @return true if the back press is handled, false otherwise (default to dismissing).
     */
    @Override
    public boolean shouldHandleBackPressed() {
        // Back navigation stays in the page only when the web view is shown, the error view is
        // hidden and there is history; any other case falls back to dismissing.
        return mAuthWebView != null && mAuthWebView.getVisibility() == View.VISIBLE && mErrorView.getVisibility() != View.VISIBLE && mAuthWebView.canGoBack();
    }

    /**
     * Go back in the web view's history.
     *
     */
    @Override
    public void handleBackPressed() {
        if (mAuthWebView != null) {
            mAuthWebView.goBack();
        }
    }

    void pageLoaded() {
        AdobeLogger.log(Level.INFO, "Authentication", " Page loaded");
        // The page is revealed only if neither an error nor a token arrived while it loaded;
        // otherwise the spinner or error view stays.
        if (!mErrorCondition && !tokenReceived) {
            mAuthWebView.setVisibility(View.VISIBLE);
            spectrumCircleLoader.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);
            AdobeLogger.log(Level.INFO, "Authentication", " No Error Condition");
        }
    }

    @Override
    protected boolean loadURL() {
        if (!super.loadURL()) {
            return (false);
        }
        // Kept hidden until pageLoaded, so a half-drawn page never shows over the spinner.
        mAuthWebView.setVisibility(View.GONE);
        URL signInOrSignUpUrl = getSignInOrSignUpUrl();
        // Without arguments the observer and timeout are not set; a missing LOGIN_TIMEOUT key
        // reads as 0.
        if (getArguments() != null && mWebViewClient != null)
             mWebViewClient.setObserverUrlAndTimeout(signInOrSignUpUrl.toString(),getArguments().getLong("LOGIN_TIMEOUT"));
        // this UI type posts the social sign-in data with the request
        if (mUIType == 3) {
            String socialData = AdobeAuthIdentityManagementService.getSharedInstance().getSocialSignInData();
            // A null social payload is posted as an empty body rather than skipping the request.
            if (socialData == null) {
                socialData = "";
            }
            mAuthWebView.postUrl(signInOrSignUpUrl.toString(), socialData.getBytes());
        } else {
            // No new load starts while the result handler reports an authorization in progress, so
            // the running flow is not reset.
            if(!mAuthResultHandler.authorizationInProgress) {
                loadURLInView(signInOrSignUpUrl);
                AdobeLogger.log(Level.INFO, "Authentication", " Loading URL");
            }
        }
        return (true);
    }

    @Override
    protected void loadURLInView(URL url) {
        mAuthWebView.loadUrl(url.toString());
    }

    @Override
    void showSpinnerAsTokenReceived() {
        super.showSpinnerAsTokenReceived();
        mAuthWebView.setVisibility(View.GONE);
    }

    /**
     * Handle an unknown or general error.
     */
    @Override
    void handleError() {
        // Returns early once the fragment is detached, before the web view is touched.
        if (!isAdded()) {
            return;
        }
        mAuthWebView.setVisibility(View.GONE);
        super.handleError();
    }

    /**
     * Handle a specific error message.
     *
     * @param errorMessage A string describing the error.
     */
    @Override
    void handleError(String errorMessage) {
        if (!isAdded()) {
            return;
        }
        mAuthWebView.setVisibility(View.GONE);
        super.handleError(errorMessage);
    }

    @Override
    boolean performWork() {
        // The web view is built and loaded only when the base class reports work to do; this
        // method returns false in either case.
        if (super.performWork()) {
            showWebViewWithSignInUpUrl();
            loadURL();
        }
        return (false);
    }
}
