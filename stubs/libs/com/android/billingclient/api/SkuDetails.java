/*
 * Stand-in for Google Play Billing Library 6.x (com.android.billingclient:billing), which no
 * registry here serves: a product's details in the older SkuDetails form, read from the library's JSON. Only the members the SDK calls. See PlayStore for what it answers.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        this.parsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getType() {
        return parsed.optString("type");
    }

    public String getTitle() {
        return parsed.optString("title");
    }

    public String getDescription() {
        return parsed.optString("description");
    }

    public String getPrice() {
        return parsed.optString("price");
    }

    public long getPriceAmountMicros() {
        return parsed.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return parsed.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return parsed.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return parsed.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return parsed.optString("introductoryPrice");
    }

    public long getIntroductoryPriceAmountMicros() {
        return parsed.optLong("introductoryPriceAmountMicros");
    }

    public int getIntroductoryPriceCycles() {
        return parsed.optInt("introductoryPriceCycles");
    }

    public String getIntroductoryPricePeriod() {
        return parsed.optString("introductoryPricePeriod");
    }

    public String getIconUrl() {
        return parsed.optString("iconUrl");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
