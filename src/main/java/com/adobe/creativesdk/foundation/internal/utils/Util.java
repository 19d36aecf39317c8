package com.adobe.creativesdk.foundation.internal.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
}
