package com.adobe.creativesdk.foundation.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.webkit.WebViewCompat;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers the SDK shares.
 */
public final class Util {
    private Util() {
    }

    public static JSONObject JSONObjectWithData(String data) throws JSONException {
        return new JSONObject(data);
    }

    /** The lower-case hex digest of the UTF-8 text with the algorithm, e.g. "SHA-256". */
    public static String getHashOf(String text, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The device's locale, e.g. "en_US". */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /** The device's maker and model, e.g. "Google Pixel 8". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** "tablet" on a screen at least 600dp wide at its narrowest, else "phone". */
    public static String getDeviceType() {
        Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    /** The current time as the licensing service reads it, e.g. "2025-01-31T12:00:00.000+0000". */
    public static String getDateTimeForNGL() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    /** The version of the product the app is (setting productVersion), or null when not set. */
    public static String getProductVersion() {
        return AdobeCSDKFoundation.getConfigValue("productVersion");
    }

    /** The oldest WebView (Chromium) major version that runs the identity service's pages. */
    private static final int MIN_WEBVIEW_MAJOR_VERSION = 80;

    /** Whether the device's WebView is recent enough for the identity service's pages. */
    public static boolean isWebViewCompatibleWithLatestJS(Context context) {
        PackageInfo webView = WebViewCompat.getCurrentWebViewPackage(context);
        if (webView == null || webView.versionName == null) {
            return false;
        }
        try {
            return Integer.parseInt(webView.versionName.split("\\.")[0]) >= MIN_WEBVIEW_MAJOR_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
