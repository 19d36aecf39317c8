package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCipherException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * The AES key with which the apps that share the Adobe ID account protect their device tokens.
 * It is made once on this device, kept in the SDK's private preferences, and handed (Base64) to
 * the apps that read the shared account's token.
 */
public class AdobeCSDKAuthSharedDeviceTokenAESKeyMgr {
    private static final String PREFS_NAME = "AdobeCSDKAuthSharedDeviceTokenAESKey";
    private static final String KEY = "DeviceTokenSharedAESKey";
    private static final AdobeCSDKAuthSharedDeviceTokenAESKeyMgr instance = new AdobeCSDKAuthSharedDeviceTokenAESKeyMgr();

    private String deviceTokenSharedAESKey;

    public static AdobeCSDKAuthSharedDeviceTokenAESKeyMgr getInstance() {
        return instance;
    }

    /** Loads the kept key, or makes and keeps a new 256-bit one. */
    public synchronized void initializeDeviceTokenAES(Context context) throws AdobeCipherException {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = preferences.getString(KEY, null);
        if (key == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new AdobeCipherException("AES key not made", e);
            }
            preferences.edit().putString(KEY, key).apply();
        }
        deviceTokenSharedAESKey = key;
    }

    /** The key (Base64), or null before initializeDeviceTokenAES. */
    public synchronized String getDeviceTokenSharedAESKey() {
        return deviceTokenSharedAESKey;
    }
}
