/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: the base of the value objects, read from the store's JSON. Only the members the SDK calls. See GalaxyStore for what it answers.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {
    private final String jsonString;
    final JSONObject json;

    public BaseVo(String jsonString) {
        this.jsonString = jsonString;
        JSONObject parsed;
        try {
            parsed = new JSONObject(jsonString);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyUnit() {
        return json.optString("mCurrencyUnit");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getType() {
        return json.optString("mType");
    }

    @Override
    public String toString() {
        return jsonString;
    }
}
