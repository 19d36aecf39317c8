/*
 * Wraps the JSON returned for an ABP profile and reads three parts of it at once in the
 * constructor, while also keeping the full object for getABPProfileJSONObject.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import com.adobe.creativesdk.foundation.internal.ngl.DAO.CommerceProfile;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

public class AdobeABPProfileResult {

    private final CommerceProfile commerceProfile;
    private final JSONObject personalisationProfile;
    private final int statusCode;

    private final JSONObject abpProfileJson;

    public CommerceProfile getCommerceProfile() {
        return commerceProfile;
    }

    public JSONObject getPersonalisationProfile() {
        return personalisationProfile;
    }

    public int getStatusCode(){
        return statusCode;
    }

    public AdobeABPProfileResult(JSONObject abpProfileJson)  {
        this.abpProfileJson = abpProfileJson;
        // optJSONObject gives null when the key is missing or its value is not an object, and then
        // commerceProfile stays null instead of being parsed; a null abpProfileJson throws
        // NullPointerException here.
        JSONObject commerceProfileJson = abpProfileJson.optJSONObject("commerce_profile");

        this.commerceProfile = commerceProfileJson == null ? null : (CommerceProfile) NGLProfileHelper
                .getSharedInstance()
                .getGson()
                .fromJson(commerceProfileJson.toString(),
                        new TypeToken<CommerceProfile>() {
                        }.getType());

        this.personalisationProfile = abpProfileJson.optJSONObject("personalisation_profile");
        // optInt yields 0 when status_code is absent or not numeric.
        this.statusCode = abpProfileJson.optInt("status_code");
    }

    public JSONObject getABPProfileJSONObject() {
        return abpProfileJson;
    }
}
