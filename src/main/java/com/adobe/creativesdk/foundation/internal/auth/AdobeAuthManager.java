package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import java.util.List;
import java.util.Set;

/**
 * The SDK's auth manager: the session state, sign-in and sign-out, and the sign-in settings an
 * administrator put in the app's managed configuration.
 */
public class AdobeAuthManager {
    private static final AdobeAuthManager sharedAuthManager = new AdobeAuthManager();

    private Set<String> allAdminConfiguredKeys;
    private boolean shouldDisableSignupOnSusi;
    private boolean shouldRestrictLoginToOrgUsers;
    private List<CharSequence> adminEnabledSocialProviders;
    private String enterpriseDomainForLogin;

    public static AdobeAuthManager sharedAuthManager() {
        return sharedAuthManager;
    }

    /** Starts the sign-in activity; an activity context gets its result under the request code. */
    public void login(AdobeAuthSessionLauncher launcher) {
        Context context = launcher.getContext();
        Intent intent = new Intent(context, AdobeAuthSignInActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, launcher.getRequestCode());
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Ends the session: the identity service forgets it (and is told), and the sign-in page's
     * cookies and the last-login data are cleared.
     */
    public void logout() {
        AdobeAuthIdentityManagementService.getSharedInstance().signOut();
        AdobeAuthUIHelper.clearWebViewCookies();
        LastLoginDataManager.INSTANCE.clear(AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext());
    }

    public String getAccessToken() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthIdentityManagementService.getSharedInstance().getUserProfile();
    }

    public boolean isAuthenticated() {
        return AdobeAuthIdentityManagementService.getSharedInstance().isSignedIn();
    }

    /** Gets a fresh access token for the kept session; false when that is not possible. */
    public boolean reAuthenticate() {
        return isAuthenticated() && AdobeAuthIdentityManagementService.getSharedInstance().refreshAccessToken();
    }

    public String getClientID() {
        return AdobeCSDKFoundation.getClientId();
    }

    public Set<String> getAllAdminConfiguredKeys() {
        return allAdminConfiguredKeys;
    }

    public void setAllAdminConfiguredKeys(Set<String> allAdminConfiguredKeys) {
        this.allAdminConfiguredKeys = allAdminConfiguredKeys;
    }

    public boolean getShouldDisableSignupOnSusi() {
        return shouldDisableSignupOnSusi;
    }

    public boolean shouldDisableSignupOnSusi() {
        return shouldDisableSignupOnSusi;
    }

    public void setShouldDisableSignupOnSusi(boolean shouldDisableSignupOnSusi) {
        this.shouldDisableSignupOnSusi = shouldDisableSignupOnSusi;
    }

    public boolean getShouldRestrictLoginToOrgUsers() {
        return shouldRestrictLoginToOrgUsers;
    }

    public boolean shouldRestrictLoginToOrgUsers() {
        return shouldRestrictLoginToOrgUsers;
    }

    public void setShouldRestrictLoginToOrgUsers(boolean shouldRestrictLoginToOrgUsers) {
        this.shouldRestrictLoginToOrgUsers = shouldRestrictLoginToOrgUsers;
    }

    public List<CharSequence> getAdminEnabledSocialProviders() {
        return adminEnabledSocialProviders;
    }

    public void setAdminEnabledSocialProviders(List<CharSequence> adminEnabledSocialProviders) {
        this.adminEnabledSocialProviders = adminEnabledSocialProviders;
    }

    public String getEnterpriseDomainForLogin() {
        return enterpriseDomainForLogin;
    }

    public void setEnterpriseDomainForLogin(String enterpriseDomainForLogin) {
        this.enterpriseDomainForLogin = enterpriseDomainForLogin;
    }

    // The data usage notice: AdobeDataUsageNoticeActivity tells this observer when it is dismissed;
    // until a caller sets one, it does nothing.
    private AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver currentDataUsageNoticeDialogObserver = () -> { };

    public AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver getCurrentDataUsageNoticeDialogObserver() {
        return currentDataUsageNoticeDialogObserver;
    }

    public void setCurrentDataUsageNoticeDialogObserver(AdobeDataUsageNoticeViewListDialogFragment.AdobeDataUsageNoticeDialogObserver observer) {
        currentDataUsageNoticeDialogObserver = observer;
    }
}
