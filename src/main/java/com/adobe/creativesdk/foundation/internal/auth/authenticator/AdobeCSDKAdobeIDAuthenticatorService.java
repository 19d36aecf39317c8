package com.adobe.creativesdk.foundation.internal.auth.authenticator;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which Android's account manager reaches the Adobe ID account
 * authenticator (declared in the manifest with res/xml/adobe_csdk_authenticator.xml).
 */
public class AdobeCSDKAdobeIDAuthenticatorService extends Service {
    private AdobeCSDKAdobeIDAuthenticatorCC authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AdobeCSDKAdobeIDAuthenticatorCC(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()) ? authenticator.getIBinder() : null;
    }
}
