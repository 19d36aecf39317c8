/*
 * Holds one AIS catalogue product as Gson reads it, with each field filled from its SerializedName
 * key; only the id and the active flag are exposed. toString writes the whole object, nested
 * purchase info included, back to JSON with a new Gson.
 */
package com.adobe.creativesdk.foundation.paywall.ais.dao;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One product of an AIS offer group.
 */
public class Product {
    @SerializedName("product_id")
    private String productId;
    @SerializedName("level")
    private String level;
    /**
     * A key absent from the JSON leaves its boolean false.
     */
    @SerializedName("free_trial_consumed")
    private boolean freeTrialConsumed;
    @SerializedName("intro_offer_consumed")
    private boolean introOfferConsumed;
    @SerializedName("product_active")
    private boolean productActive;
    @SerializedName("purchase_info")
    private PurchaseInfo purchaseInfo;
    @SerializedName("product_store_ref")
    private String productStoreRef;

    public String getProductID() {
        return productId;
    }

    public boolean isProductActive() {
        return productActive;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    static class PurchaseInfo {
        @SerializedName("subscription_status")
        String subscriptionStatus;
        @SerializedName("purchase_date")
        String purchaseDate;
        @SerializedName("expiry_date")
        String expiryDate;
    }
}
