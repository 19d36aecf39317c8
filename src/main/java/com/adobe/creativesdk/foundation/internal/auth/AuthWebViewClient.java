/*
 * Runs the embedded sign-in WebView: it reports page loads and failures to the sign-in fragment,
 * passes redirects to the auth result handler, and keeps a watchdog timer for one observed URL.
 * The caller sets that URL and a timeout with setObserverUrlAndTimeout. When a request for exactly
 * that URL passes through shouldInterceptRequest, a Timer starts, and if nothing stops it first a
 * login-timeout notification is posted on the main thread. onLoadResource, onReceivedError, SSL
 * failures and IMS HTTP errors on the observed URL clear the observer and cancel the timer. SSL
 * errors are cancelled, reported to analytics and shown to the user, except on demdex.net hosts,
 * which are cancelled without a message.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent;
import com.adobe.creativesdk.foundation.internal.analytics.ImsAnalyticsData;
import com.adobe.creativesdk.foundation.internal.analytics.LoginAnalyticsManager;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.spectrum.spectrumdialog.SpectrumDialog;
import com.adobe.spectrum.spectrumtextfield.SpectrumTextField;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Custom web view client for authentication view.
 * <p>
 * WebView client which overrides the redirect URl behavior
 */
class AuthWebViewClient extends WebViewClient {
    /**
     * Matched against the whole host, so it needs at least one label before ".demdex.net". For
     * example, "dpm.demdex.net" matches, but a bare "demdex.net" does not.
     */
    private final static String REGEX_FOR_DEMDEX_URL = ".*\\.demdex\\.net";
    /**
     * Timeouts are in milliseconds. A requested timeout below MINIMUM_URL_TIMEOUT is replaced by
     * this default rather than being raised to the minimum.
     */
    private final static long DEFAULT_URL_TIMEOUT = 15000;
    private final static long MINIMUM_URL_TIMEOUT = 3000;
    private final WebViewSignInFragment signInView;
    /**
     * The pending watchdog, or null when none is scheduled. startSignInTimer replaces it, and
     * removeCurrentUrlObserver cancels it and sets it back to null.
     */
    private Timer signInUrlTimer;
    private AuthResultHandler mAuthClientResultHandler;
    /**
     * The URL whose request arms the watchdog; null means nothing is observed. It is compared by
     * exact string equality with request URLs and with the WebView's original URL.
     */
    private String url;
    /**
     * True while AdobeAuthErrorHandler fetches a failed IMS page again. During that time
     * onPageFinished skips pageLoaded, so the error page is not reported as a loaded sign-in page.
     */
    private boolean reloadingRequest = false;
    private long timeoutInMillis = DEFAULT_URL_TIMEOUT;
    private final Pattern regexPatternForDemdexUrl = Pattern.compile(REGEX_FOR_DEMDEX_URL);
    
    public AuthWebViewClient(WebViewSignInFragment signInView) {
        this.signInView = signInView;
    }
    
    /**
     * Tells the fragment the page is ready, unless an IMS error reload is in flight, in which case
     * the reload callback reports the outcome instead.
     */
    public void onPageFinished(WebView view, String url) {
        AdobeLogger.log(Level.DEBUG, "Authentication", "onPageFinished : " + (view != null ? view.getOriginalUrl() : "WebView was null"));
        if (!reloadingRequest) {
            signInView.pageLoaded();
        }
    }
    
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // Marks the fragment as needing proxy credentials before the dialog appears. Both dialog
        // buttons then set mProxyCredentialsEntered, so the fragment can tell that the prompt was
        // answered.
        signInView.mProxyRequired = true;
        View vw = signInView.getActivity().getLayoutInflater().inflate(R.layout.adobe_csdk_ux_auth_dialog_proxy_credentials, null);
        SpectrumTextField user = vw.findViewById(R.id.adobe_csdk_proxy_userName);
        SpectrumTextField password = vw.findViewById(R.id.adobe_csdk_proxy_passWord);
        TextView warningMsg = vw.findViewById(R.id.adobe_csdk_proxy_warningMsg);
        String warning = vw.getResources().getString(R.string.adobe_csdk_warning_msg);
        // The warning string takes the host first and the realm second.
        warning = String.format(warning, host, realm);
        warningMsg.setText(warning);
        final SpectrumDialog spectrumDialog = new SpectrumDialog();
        spectrumDialog.setType(R.style.Spectrum_Dialog_Confirmation);
        spectrumDialog.setContent(" ");
        spectrumDialog.setCancelable(true);
        spectrumDialog.setCustomView(vw);
        spectrumDialog.setSecondaryButtonText(signInView.getResources().getString(R.string.adobe_csdk_cancelLogIn));
        spectrumDialog.setSecondaryButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInView.mProxyCredentialsEntered = true;
                spectrumDialog.dismiss();
                // Cancelling the auth handler makes the WebView give up on the proxy-protected
                // request.
                handler.cancel();
            }
        });
        spectrumDialog.setPrimaryButtonText(signInView.getResources().getString(R.string.adobe_csdk_logIn));
        spectrumDialog.setPrimaryButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInView.mProxyCredentialsEntered = true;
                spectrumDialog.dismiss();
                // Retries the request with the typed user name and password.
                handler.proceed(user.getText().toString(), password.getText().toString());
            }
        });
        // The dialog is only shown when the fragment still has a fragment manager.
        if (signInView.getFragmentManager() != null) {
            spectrumDialog.show(signInView.getFragmentManager(), "fragment");
        }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AdobeLogger.log(Level.ERROR, "Authentication", "onReceivedError:WebPage Error=" + description + " with WebPage error " + errorCode);
        if (errorCode == -1 && description.equals("net::ERR_CACHE_MISS")) {
            // net::ERR_CACHE_MISS with error -1 is reported as the user cancelling sign in
            AdobeAuthException authException = new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED);
            mAuthClientResultHandler.handleResultFromIMS(authException);
        } else {
            signInView.handleError();
        }
        // Runs after either branch, so the watchdog cannot post a timeout after an error has
        // already been reported.
        removeCurrentUrlObserver();
    }
    
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        AdobeLogger.log(Level.ERROR, "Authentication", "onReceivedError: WebPage Error: " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
        handleServerClientErrors(request, errorResponse);
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        AdobeLogger.log(Level.DEBUG, "Authentication", "shouldInterceptRequest");
        // Locks the same monitor as setObserverUrlAndTimeout and the timer methods. WebView calls
        // shouldInterceptRequest off the UI thread, while the observed URL is set from elsewhere.
        synchronized (this) {
            // Needs an exact string match. A URL that differs only by a trailing slash or a query
            // parameter does not start the timer.
            if(null != url && url.equals(request.getUrl().toString())) {
                AdobeLogger.log(Level.DEBUG, "Authentication", "shouldInterceptRequest: Timer started");
                startSignInTimer();
            }
        }
        
        interceptIMSAnalyticsAPI(request);
        
        // Returning null lets the WebView load the resource itself. This hook only observes
        // requests.
        return null; //leaves it as it is ie. without handling
    }
    
    /**
     * Turns IMS audit calls into sign-in analytics. It matches the production or stage auth host
     * with "/v1/audit" in the URL, and reads the page and event names from request headers.
     */
    private void interceptIMSAnalyticsAPI(WebResourceRequest request) {
        if (request != null && request.getUrl() != null) {
            String requestUrl = request.getUrl().toString();
            if ((requestUrl.contains("auth.services.adobe.com") || requestUrl.contains("auth-stg1.services.adobe.com")) && requestUrl.contains("/v1/audit")) {
                Map<String, String> requestHeaders = request.getRequestHeaders();
                if (requestHeaders.containsKey("X-Ims-Page-Name")) {
                    String imsPage = requestHeaders.get("X-Ims-Page-Name");
                    String imsEvent = requestHeaders.get("X-Ims-Event-Name");
                    // Only the page name must be non-empty; the event name may be absent and is
                    // passed through as null.
                    if (!TextUtils.isEmpty(imsPage)) {
                        ImsAnalyticsData data = new ImsAnalyticsData(imsPage, imsEvent);
                        LoginAnalyticsManager.INSTANCE.notifySusiEvents(data);
                    }
                }
            }
        }
    }
    
    /**
     * Acts only on IMS URLs whose status AdobeAuthErrorHandler classes as a server or client
     * error. Other HTTP errors are only logged by the caller.
     */
    private void handleServerClientErrors(WebResourceRequest request, WebResourceResponse errorResponse) {
        final int statusCode = errorResponse.getStatusCode();
        final Uri url = request.getUrl();
        final AdobeAuthErrorHandler authErrorHandler = new AdobeAuthErrorHandler();
        if (authErrorHandler.isIMSUrl(url.toString()) && authErrorHandler.isServerClientError(statusCode)) {
            // A 429 goes to the result handler as a throttling error, with no reload and no error
            // page.
            if (statusCode == 429) {
                // push the throttling error to client
                this.mAuthClientResultHandler.handleResultFromIMS(authErrorHandler.getImsThrottlingError(errorResponse));
            } else {
                // to make a request again and obtain custom server response
                authErrorHandler.reloadRequestToObtainServerResponse(url, statusCode, new AdobeAuthErrorHandler.RequestReloadObserver() {
                    @Override
                    public void onRequestReloaded(AdobeNetworkHttpResponse response) {
                        // Clears the reload flag before reporting, so later onPageFinished calls
                        // notify the fragment again.
                        reloadingRequest = false;
                        // If the reloaded response is still an error, the server's own message is
                        // shown. Otherwise the fragment's generic error is shown.
                        if (authErrorHandler.isServerClientError(response.getStatusCode())) {
                            // Server sent a custom error message, pick it and show it
                            AdobeAuthException exception = authErrorHandler.getAuthExceptionFrom(response);
                            signInView.handleError(exception.getMessage());
                        } else {
                            signInView.handleError();
                        }
                    }
                });
                // Marks the reload as in flight so that onPageFinished for the failed page does
                // not report a successful load.
                reloadingRequest = true;
            }
            
            // The local Uri named url hides the field, so the observed URL is read through
            // this.url. The watchdog stops only when the failing request is the observed one.
            if (null != url && null != this.url && this.url.equals(url.toString())) {
                removeCurrentUrlObserver();
            }
        }
    }
    
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // These defaults remain if the SslError accessors throw. A code of -1 leads to the generic
        // SSL message, and an errorUrl that cannot be parsed is not treated as demdex.
        int sslErrorCode = -1;
        String errorUrl = null;
        // SslError may throw RuntimeException where it is not fully implemented
        try {
            sslErrorCode = error.getPrimaryError();
            errorUrl = error.getUrl();
            // Analytics first try the SslError's own URL and code. If that path throws a
            // RuntimeException, the report falls back to the WebView's current and original URLs.
            try {
                trySendingSSLErrorToSplunk(error);
                AdobeLogger.log(Level.ERROR, "Authentication", "onReceivedSslError: Error code: " + sslErrorCode + " failingUrl: " + errorUrl);
            } catch (RuntimeException e) {
                trySendingSSLErrorToSplunk(view);
                AdobeLogger.log(Level.ERROR, "Authentication", "onReceivedSslError: RuntimeException, due to missing implementation of SslError");
            }
        } catch (RuntimeException e) {
            trySendingSSLErrorToSplunk(view);
            AdobeLogger.log(Level.ERROR, "Authentication", "onReceivedSslError: RuntimeException, due to missing implementation of SslError");
        }
        
        // Stays true only when errorUrl parses as a URL; only then can the demdex check apply.
        boolean sendDemdexIMSError = true;
        
        URL finalUrl = null;
        // parsing may fail, in that case the url is not treated as demdex
        try {
            finalUrl = new URL(errorUrl);
        } catch (MalformedURLException e) {
            sendDemdexIMSError = false;
        }
        
        // Only a parsed URL with a demdex.net host skips this branch. Every other SSL failure is
        // cancelled and shown to the user.
        if (!sendDemdexIMSError || !isDemdexUrl(finalUrl)) {
            super.onReceivedSslError(view, handler, error); //note the default is to call handler.cancel();
            handler.cancel(); //defensive call to make it explicit
            
            String strError;
            // Maps the primary error to a message. For example, SSL_EXPIRED selects the
            // expired-certificate text, and the fallback -1 selects the generic SSL error text.
            switch (sslErrorCode) {
                case SslError.SSL_DATE_INVALID:
                    strError = signInView.getString(R.string.adobe_csdk_common_error_view_ssl_date_invalid);
                    break;
                case SslError.SSL_EXPIRED:
                    strError = signInView.getString(R.string.adobe_csdk_common_error_view_ssl_expired);
                    break;
                case SslError.SSL_NOTYETVALID:
                    strError = signInView.getString(R.string.adobe_csdk_common_error_view_ssl_not_yet_valid);
                    break;
                case SslError.SSL_UNTRUSTED:
                    strError = signInView.getString(R.string.adobe_csdk_common_error_view_ssl_certificate_authority_not_trusted);
                    break;
                default:
                    strError = signInView.getString(R.string.adobe_csdk_common_error_view_ssl_error);
                    break;
            }
            
            signInView.handleError(strError);
            // Compares against the WebView's original URL, not the SslError URL, to decide whether
            // the observed page itself failed.
            if (null != this.url && this.url.equals(view.getOriginalUrl())) {
                removeCurrentUrlObserver();
                AdobeLogger.log(Level.DEBUG, "Authentication", "onReceivedSslError: Timer stopped");
            }
        } else {
            // demdex requests are dropped quietly without showing a sign-in error
            handler.cancel();
        }
    }

    // Matches hosts under demdex.net
    private boolean isDemdexUrl(URL url) {
        // Returns false for an unparsed URL, which sends the caller down the user-visible error
        // path.
        if (null == url) return false;

        String domain = url.getHost();

        return regexPatternForDemdexUrl.matcher(domain).matches();
    }
    
    /**
     * Reports an SSL error using only the WebView's URLs, with a fixed "unknown_ssl_error" code.
     * It sends nothing if either URL is null. The event is built on the analytics executor, and
     * any exception raised while scheduling is swallowed so SSL handling continues.
     */
    private void trySendingSSLErrorToSplunk(final WebView view) {
        try {
            if (null == view) return;
            
            final String errorUrl = view.getUrl();
            final String originalUrl = view.getOriginalUrl();
            if (null == errorUrl || null == originalUrl) return;
            
            AdobeCSDKFoundation.getAnalyticsExecutorService().execute(() -> {
                String errorCode = "unknown_ssl_error";
                AdobeAnalyticsETSAuthEvent event = new AdobeAnalyticsETSAuthEvent("ssl_error");
                event.trackSSLError(errorCode);
                event.trackError(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, "Original Url : " + originalUrl + "; " + "ErrorUrl : " + errorUrl);
                event.endAndTrackEvent();
            });
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * Reports an SSL error using the SslError's URL, and skips the report when that URL is null.
     * The primary error code is read inside the executor task and placed in the error message,
     * while the SSL error field gets the fixed label "ssl_error_code".
     */
    private void trySendingSSLErrorToSplunk(final SslError sslError) {
        try {
            if (null == sslError) return;
            
            final String errorUrl = sslError.getUrl();
            if (null == errorUrl) return;
            
            AdobeCSDKFoundation.getAnalyticsExecutorService().execute(() -> {
                int errorCode = sslError.getPrimaryError();
                AdobeAnalyticsETSAuthEvent event = new AdobeAnalyticsETSAuthEvent("ssl_error");
                event.trackSSLError("ssl_error_code");
                event.trackError(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_WEB_VIEW, "ErrorUrl : " + errorUrl + "; " + "ErrorCode : " + errorCode );
                event.endAndTrackEvent();
            });
        } catch (Exception e) {
            // ignore
        }
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
        //stops timer if it is running for the current url
        if (null != this.url && this.url.equals(view.getOriginalUrl())) {
            removeCurrentUrlObserver();
            AdobeLogger.log(Level.DEBUG, "Authentication", "onLoadResource: Timer stopped for" + view.getOriginalUrl());
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The result handler decides whether to take over the navigation, so setAuthResultHandler
        // must be called before any page loads.
        return mAuthClientResultHandler.handleOverrideUrlCommon(url, signInView);
    }
    
    /**
     * Sets the auth result handler
     *
     * @param mAuthResultHandler Auth result handler
     */
    public void setAuthResultHandler(AuthResultHandler mAuthResultHandler) {
        mAuthClientResultHandler = mAuthResultHandler;
    }
    
    public synchronized void setObserverUrlAndTimeout(String url, long timeout) {
        this.url = url;
        // For example, a timeout of 2000 becomes 15000, while 5000 is kept. The timeout takes
        // effect when the next timer is scheduled.
        this.timeoutInMillis = timeout < MINIMUM_URL_TIMEOUT ? DEFAULT_URL_TIMEOUT : timeout;
    }
    
    /**
     * Resets both the observed URL and the timeout to the default, so the next observation starts
     * from a clean state.
     */
    private synchronized void removeCurrentUrlObserver() {
        url = null;
        timeoutInMillis = DEFAULT_URL_TIMEOUT;
        if (signInUrlTimer != null) {
            signInUrlTimer.cancel();
            signInUrlTimer = null;
        }
    }
    
    /**
     * Cancels any earlier timer, so at most one timeout is pending. The timer thread posts to the
     * main Looper so that notification observers run on the main thread. The timer fires once,
     * after the timeout read when it was scheduled.
     */
    private synchronized void startSignInTimer() {
        if (signInUrlTimer != null) {
            signInUrlTimer.cancel();
        }
        signInUrlTimer = new Timer();
        signInUrlTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AdobeLogger.log(Level.DEBUG, "Authentication", "signInTimer wake up: AdobeAuthLoginTimeout observer notified");
                        // notify observers that the sign in page timed out
                        AdobeNotification timeOutNotification = new AdobeNotification(AdobeInternalNotificationID.AdobeAuthLoginTimeoutNotification, Collections.emptyMap());
                        AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(timeOutNotification);
                    }
                });
            }
        }, timeoutInMillis);
    }
}
