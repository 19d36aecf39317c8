package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

/**
 * The SDK's key store, kept in the app's private preferences: the signed-in session (tokens,
 * Adobe ID, profile) and the other values the SDK keeps between runs.
 */
public class AdobeAuthKeychain {
    static final String ACCESS_TOKEN = "AccessToken";
    static final String REFRESH_TOKEN = "RefreshToken";
    static final String ADOBE_ID = "AdobeID";
    static final String USER_PROFILE = "UserProfile";
    private static final String PREFS_NAME = "AdobeAuthKeychain";
    private static final AdobeAuthKeychain sharedKeychain = new AdobeAuthKeychain();

    public static AdobeAuthKeychain getSharedKeychain() {
        return sharedKeychain;
    }

    private SharedPreferences getPreferences() {
        return AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the value under the key; a null value removes the key. */
    public void updateOrAddKey(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public String findKey(String key) {
        return getPreferences().getString(key, null);
    }

    public String getAdobeID() {
        return findKey(ADOBE_ID);
    }
}
