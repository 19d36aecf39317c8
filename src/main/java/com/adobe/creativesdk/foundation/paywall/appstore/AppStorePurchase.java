/*
 * Holds a store-neutral purchase that cannot change once built: the nested builder collects the
 * values, and the private constructor copies them once into final fields. The raw JSON, token and
 * product id are fixed when getInstance creates the builder. Signature, acknowledgement and
 * product type are optional setters, and each returns the builder for chaining.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

/**
 * A purchase as any app store reports it. Built through AppStorePurchaseBuilder; the product type
 * is "subs" unless the builder says otherwise.
 */
public final class AppStorePurchase {
    private final String originalJson;
    private final String purchaseToken;
    private final String productId;
    /**
     * Null unless the builder's withSignature was called.
     */
    private final String signature;
    private final String productType;
    /**
     * False unless withAcknowledge(true) was called.
     */
    private final boolean acknowledged;

    private AppStorePurchase(AppStorePurchaseBuilder builder) {
        this.originalJson = builder.originalJson;
        this.purchaseToken = builder.purchaseToken;
        this.productId = builder.productId;
        this.signature = builder.signature;
        this.productType = builder.productType;
        this.acknowledged = builder.acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getSignature() {
        return signature;
    }

    public String getProductType() {
        return productType;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class AppStorePurchaseBuilder {
        private final String originalJson;
        private final String purchaseToken;
        private final String productId;
        private String signature;
        private String productType = "subs";
        private boolean acknowledged;

        /**
         * Private, so getInstance is the only way to start a builder.
         */
        private AppStorePurchaseBuilder(String originalJson, String purchaseToken, String productId) {
            this.originalJson = originalJson;
            this.purchaseToken = purchaseToken;
            this.productId = productId;
        }

        public static AppStorePurchaseBuilder getInstance(String originalJson, String purchaseToken, String productId) {
            return new AppStorePurchaseBuilder(originalJson, purchaseToken, productId);
        }

        public AppStorePurchaseBuilder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public AppStorePurchaseBuilder withAcknowledge(boolean acknowledged) {
            this.acknowledged = acknowledged;
            return this;
        }

        public AppStorePurchaseBuilder withProductType(String productType) {
            // Replaces the default; passing null leaves the purchase with a null type.
            this.productType = productType;
            return this;
        }

        /**
         * Each call makes a new purchase from the builder's current values, so one builder can
         * build several purchases.
         */
        public AppStorePurchase build() {
            return new AppStorePurchase(this);
        }
    }
}
