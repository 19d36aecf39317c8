/*
 * Shows the sign-in page in a Custom Tab instead of an embedded WebView, and falls back to a
 * browser via ACTION_VIEW when the tab cannot be opened. onStart installs a connection callback
 * that records whether the Custom Tabs service is bound, and onStop and Up navigation unbind it.
 * performWork runs the base checks and then loadURL, which launches the sign-in or sign-up URL
 * unless the UI type is 3 or authorization is already in progress. Once the browser fallback has
 * opened the page, isURLLaunched blocks any further launch from loadURLInView.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.auth.chromeCustomTab.CustomTabActivityHelper;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.net.URL;

/**
 * <p>
 * Adobe Identity Management SignIn fragment that shows the sign in page using CustomTabs
 * <p>
 */
public class CustomChromeSignInFragment extends AdobeAuthSignInFragment {
    private static final String TAG = "CustomChromeSignInFragment";
    private final CustomTabActivityHelper customTabActivityHelper = new CustomTabActivityHelper();
    private CustomTabsIntent customTabIntent;
    /**
     * Updated only by the connection callback from setupChromeCustomTab.
     */
    private boolean isBindedToChromeService = false;
    private boolean isFallBackWebBrowserUsed = false;
    /**
     * Set only after the fallback browser starts successfully. From then on loadURLInView opens
     * nothing.
     */
    private boolean isURLLaunched;
    
    @Override
    public void onStart() {
        super.onStart();
        
        //if the application is already binded to chrome service then avoid calling this again
        if (!isBindedToChromeService && !isFallBackWebBrowserUsed) {
            // Installs the connection callback only while the service is unbound and the fallback
            // browser has not been used.
            setupChromeCustomTab();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Unbinds on every stop; loadURLInView requests binding again on its next launch attempt.
        customTabActivityHelper.unbindCustomTabsService();
    }
    
    /**
     * Overridden from Super interface.
     *
     * @see AdobeAuthSignInFragment#performWork()
     * @see AdobeAuthSignInFragment#loadURL()
     */
    @Override
    boolean performWork() {
        if (super.performWork()) {
            // The result of loadURL is ignored here.
            loadURL();
        }
        return false; //this is a customTab so it always returns false
    }
    
    @Override
    protected boolean loadURL() {
        if (!super.loadURL()) return false;
        
        // Nothing is launched for UI type 3 or while authorization is already in progress. The
        // method still returns true, because the base checks passed.
        if (mUIType != 3 && !mAuthResultHandler.authorizationInProgress) {
            // Load the Site
            loadURLInView(getSignInOrSignUpUrl());
            AdobeLogger.log(Level.INFO, "Authentication", " Loading URL");
        }
        
        return true;
    }
    
    @Override
    protected void loadURLInView(URL url) {
        // When no browser is available, an error is shown instead of launching. The two launch
        // branches open the URL the same way; the first also requests a service bind, and a failed
        // bind still falls through to a launch if the URL has not been launched yet.
        if (!AdobeAuthUIHelper.isWebBrowserAvailable()) {
            handleError(getString(R.string.adobe_csdk_browser_required));
        } else if (customTabActivityHelper.bindCustomTabsService() && !isURLLaunched) {
            // open URL in Custom Tabs
            launchSignInInCustomTab(url.toString());
        } else if (!isURLLaunched){
            // open URL in Custom Tabs
            launchSignInInCustomTab(url.toString());
        }
    }
    
    private void setupChromeCustomTab() {
        CustomTabActivityHelper.ConnectionCallback customTabConnectionCallback = new CustomTabActivityHelper.ConnectionCallback() {
            @Override
            public void onCustomTabsConnected() {
                isBindedToChromeService = true;
                AdobeLogger.log(Level.DEBUG, TAG, "customTab Connected");
            }
            
            @Override
            public void onCustomTabsDisconnected() {
                isBindedToChromeService = false;
                AdobeLogger.log(Level.DEBUG, TAG, "customTab Disconnected");
            }
        };
        
        customTabActivityHelper.setConnectionCallback(customTabConnectionCallback);
    }
    
    //launch sign in url in Chrome Custom Tabs with current Activty`s context
    private void launchSignInInCustomTab(String urltoLaunch) {
        
        final Context context = getContextForCustomTab();
        if (null != context) {
            
            // Built once and reused for later launches. It is tied to a session that reports
            // navigation events to chromeCallback.
            if (customTabIntent == null) {
                customTabIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession(chromeCallback)).build();
            }
            
            CustomTabActivityHelper.openCustomTab(
                    context, customTabIntent, Uri.parse(urltoLaunch),
                    new CustomTabActivityHelper.CustomTabFallback() {
                        @Override
                        public void openUri(Context context, Uri uri) {
                            // The fallback runs only when a browser exists and has not already
                            // been used. On ActivityNotFoundException or SecurityException the
                            // flags stay false and a browser-required error is shown.
                            if (AdobeAuthUIHelper.isWebBrowserAvailable() && !isFallBackWebBrowserUsed) {
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    isFallBackWebBrowserUsed = true;
                                    isURLLaunched = true;
                                } catch (ActivityNotFoundException e) {
                                    handleError(getString(R.string.adobe_csdk_browser_required));
                                } catch (SecurityException e) {
                                    handleError(getString(R.string.adobe_csdk_browser_required));
                                }
                            }
                        }
                    });
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Pressing Up unbinds the Custom Tabs service before the default menu handling runs.
            customTabActivityHelper.unbindCustomTabsService();
        }
        return super.onOptionsItemSelected(item);
    }
    
    private Context getContextForCustomTab() {
        // Prefers the hosting Activity. If the fragment is detached, it uses the shared
        // application context.
        return (getActivity() != null) ? getActivity() : getAppContext();
    }
    
    private Context getAppContext() {
        return AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
    }
    
    /**
     * Only logs the numeric navigation and tab events; it does not affect the sign-in flow.
     */
    private final CustomTabsCallback chromeCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            switch (navigationEvent) {
                case NAVIGATION_STARTED:
                    AdobeLogger.log(Level.DEBUG, TAG, String.valueOf(NAVIGATION_STARTED));
                    break;
                case NAVIGATION_FINISHED:
                    AdobeLogger.log(Level.DEBUG, TAG, String.valueOf(NAVIGATION_FINISHED));
                    break;
                case NAVIGATION_FAILED:
                    AdobeLogger.log(Level.DEBUG, TAG, String.valueOf(NAVIGATION_FAILED));
                    break;
                case NAVIGATION_ABORTED:
                    AdobeLogger.log(Level.DEBUG, TAG, String.valueOf(NAVIGATION_ABORTED));
                    break;
                case TAB_SHOWN:
                    AdobeLogger.log(Level.DEBUG, TAG, String.valueOf(TAB_SHOWN));
                    break;
                case TAB_HIDDEN:
                    AdobeLogger.log(Level.DEBUG, TAG, String.valueOf(TAB_HIDDEN));
                    break;
                default:
                    AdobeLogger.log(Level.DEBUG, TAG, "Default");
                    break;
            }
        }
    };

}
