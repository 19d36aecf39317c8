/*
 * Holds one lazily created Gson shared by all callers, plus static helpers that pick the profile
 * object out of an NGL response body and map its profileStatus string to a ProfileStatus. The
 * profile is read from a top-level "mobileProfile" key when one exists, and otherwise from "asnp"
 * then "payload". Missing keys or wrongly typed values throw JSONException from the org.json
 * getters.
 */
package com.adobe.creativesdk.foundation.internal.ngl.Util;

import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNextGenerationLicensingManager;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton which holds a shared Gson instance and provides profile-related helper methods
 */
public class NGLProfileHelper {

    /**
     * volatile is needed for double-checked locking, so a thread that sees a non-null reference
     * also sees a fully built instance.
     */
    private static volatile NGLProfileHelper nglProfileHelperInstance;
    private final Gson gson;

    private NGLProfileHelper() {
        gson = new Gson();
    }
    /**
     * The outer check skips locking once the instance exists; the inner check, made under the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static NGLProfileHelper getSharedInstance() {
        if (nglProfileHelperInstance == null) {
            synchronized (NGLProfileHelper.class) {
                if (nglProfileHelperInstance == null) nglProfileHelperInstance = new NGLProfileHelper();
            }
        }
        return nglProfileHelperInstance;
    }


    public Gson getGson() {
        return gson;
    }



    //Helper methods
    public static JSONObject getProfileJSONFromNGLResponseJSON(JSONObject nglResponseBodyJSONObject) throws JSONException {
        if (nglResponseBodyJSONObject == null) {
            return null;
        }
        // "mobileProfile" takes priority; without it, both "asnp" and "payload" must be present,
        // or JSONException is thrown.
        if (nglResponseBodyJSONObject.has("mobileProfile")) {
            return nglResponseBodyJSONObject.getJSONObject("mobileProfile");
        }
        return nglResponseBodyJSONObject.getJSONObject("asnp").getJSONObject("payload");
    }


    /**
     * True only when the object passed has a top-level "mobileProfile" key, the same key that
     * getProfileJSONFromNGLResponseJSON checks first. A null argument throws.
     */
    public static boolean isNGLProfileInOldFormat(JSONObject profileJSON) {
        return profileJSON.has("mobileProfile");
    }

    /**
     * Returns null for a null body or an unknown status string. Matching is exact and
     * case-sensitive: "PROFILE_EXPIRED" maps to Expired, but "profile_expired" gives null. A
     * missing profileStatus key throws JSONException.
     */
    public static AdobeNextGenerationLicensingManager.ProfileStatus getProfileStatusFromProfileJson(JSONObject nglResponseBodyJSONObject) throws JSONException {
        JSONObject profileJSONObject = getProfileJSONFromNGLResponseJSON(nglResponseBodyJSONObject);

        if (profileJSONObject != null) {
            String profileStatus = profileJSONObject.getString("profileStatus");
            switch (profileStatus) {
                case "PROFILE_AVAILABLE":
                    return AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusAvailable;
                case "PROFILE_EXPIRED":
                    return AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusExpired;
                case "PROFILE_UNAVAILABLE":
                    return AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusUnavailable;
                case "PROFILE_DENIED":
                    return AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusDenied;
                default:
                    return null;
            }
        }
        return null;
    }
}
