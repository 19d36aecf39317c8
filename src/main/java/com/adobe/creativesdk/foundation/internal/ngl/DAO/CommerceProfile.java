/*
 * Top of the commerce profile tree: a list of subscriptions, each nesting offer, contract, trial
 * and app store details. The whole tree is serialized back to a JSONObject through the shared
 * Gson.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommerceProfile {

    /**
     * The getter returns this list as stored, so it is null when the JSON lacks a "subscriptions"
     * key.
     */
    @SerializedName("subscriptions")
    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public JSONObject getCommerceProfileJSONObject() throws JSONException {
        String commerceProfile = NGLProfileHelper.getSharedInstance().getGson().toJson(this);

        return new JSONObject(commerceProfile);
    }
}
