/*
 * Holds one store product's catalogue data (identifiers, text, regular and introductory price,
 * trial and offer fields) together with the raw object the store library returned for it.
 * Instances are made only through the nested builder. getInstance takes the values every product
 * has, the chained with* setters add the optional ones, and build copies everything into final
 * fields. After build no field can be reassigned, so the result is a fixed snapshot. The wrapped
 * store object is the one exception: it is held by reference.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

/**
 * Class to encapsulate the code required to create an object of AppStoreProductDetails
 * @param <T> is the type of Object to be used as appStoreSpecificObject
 */
public final class AppStoreProductDetails<T> {

    /**
     * The store library's own product object, kept so callers can hand it back to that library or
     * test its concrete type, as PurchaseInfo does; T is fixed by the object passed to
     * getInstance.
     */
    private final T appStoreSpecificObject;

    private final String productId;
    private final String title;
    private final String description;
    private final String type;
    /**
     * Numeric price meant for arithmetic, while priceString holds the store's display text; the
     * two are set independently and nothing here checks that they agree.
     */
    private final double priceAmount;
    private final String priceString;
    private final String priceCurrencyCode;
    private final String priceCurrencySymbol;

    private final String subscriptionPeriod;
    private final String introductoryPriceString;

    /**
     * Stays 0.0 when withIntroductoryPriceAmount is never called, so a zero here does not by
     * itself tell an absent introductory offer from a free one.
     */
    private final double introductoryPriceAmount;
    private final String introductoryPriceCycles;
    private final String introductoryPricePeriod;

    private final String iconUrl;
    private final String freeTrialPeriod;
    private final String itemDownloadUrl;

    /**
     * offerToken, basePlanId and offerId are all optional and remain null unless the matching
     * with* setter ran on the builder.
     */
    private final String offerToken;
    private final String basePlanId;
    private final String offerId;
    /**
     * False unless withFreeTrialEligibility(true) was called before build.
     */
    private final boolean isEligibleForFreeTrial;


    /**
     * Private, so build is the only way to obtain an instance; each builder value is copied once,
     * which means setter calls made on the same builder afterwards leave this object untouched.
     */
    private AppStoreProductDetails(AppStoreProductDetailsBuilder<T> builder) {
        this.appStoreSpecificObject = builder.appStoreSpecificObject;
        this.productId = builder.productId;
        this.title = builder.title;
        this.description = builder.description;
        this.type = builder.type;
        this.priceAmount = builder.priceAmount;
        this.priceString = builder.priceString;
        this.priceCurrencyCode = builder.priceCurrencyCode;
        this.priceCurrencySymbol = builder.priceCurrencySymbol;

        this.subscriptionPeriod = builder.subscriptionPeriod;
        this.introductoryPriceAmount = builder.introductoryPriceAmount;
        this.introductoryPriceCycles = builder.introductoryPriceCycles;
        this.introductoryPricePeriod = builder.introductoryPricePeriod;
        this.iconUrl = builder.iconUrl;

        this.freeTrialPeriod = builder.freeTrialPeriod;
        this.itemDownloadUrl = builder.itemDownloadUrl;
        this.offerToken = builder.offerToken;
        this.basePlanId = builder.basePlanId;
        this.offerId = builder.offerId;
        this.isEligibleForFreeTrial = builder.isEligibleForFreeTrial;

        this.introductoryPriceString = builder.introductoryPriceString;
    }

    /**
     * Returns the same reference the builder received, so changes made to that store object are
     * visible through every details object built from it.
     */
    public T getAppStoreSpecificObject() {
        return appStoreSpecificObject;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public String getPriceString() {
        return priceString;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getPriceCurrencySymbol() {
        return priceCurrencySymbol;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getIntroductoryPriceString() {
        return introductoryPriceString;
    }

    public double getIntroductoryPriceAmount() {
        return introductoryPriceAmount;
    }

    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    public String getIntroductoryPricePeriod() {
        return introductoryPricePeriod;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getItemDownloadUrl() {
        return itemDownloadUrl;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public String getBasePlanId() {
        return basePlanId;
    }

    public String getOfferId() {
        return offerId;
    }

    public boolean isEligibleForFreeTrial() {
        return isEligibleForFreeTrial;
    }

    /**
     *  Builder to be used as argument to AppStoreProductDetails constructor
      */
    public static class AppStoreProductDetailsBuilder<V> {

        /**
         * Builder fields declared final are the ones supplied to getInstance; the non-final ones
         * are the optional values the with* methods overwrite, so calling a setter twice keeps
         * only the last value.
         */
        private final V appStoreSpecificObject;

        private final String productId;
        private final String title;
        private final String description;
        private final String type;

        private final double priceAmount;
        private final String priceString;
        private final String priceCurrencyCode;
        private String priceCurrencySymbol;

        private final String subscriptionPeriod;
        private String introductoryPriceString;

        private double introductoryPriceAmount;
        private String introductoryPriceCycles;
        private String introductoryPricePeriod;

        private final String iconUrl;
        private final String freeTrialPeriod;
        private String itemDownloadUrl;

        private String offerToken;
        private String basePlanId;
        private String offerId;
        private boolean isEligibleForFreeTrial;

        /**
         * Private so that getInstance is the single entry point; it stores the required values and
         * leaves every optional field at its Java default of null, 0.0 or false.
         */
        private AppStoreProductDetailsBuilder(V appStoreSpecificObject,
                                      String productId,
                                      String title,
                                      String description,
                                      String type,
                                      double priceAmount,
                                      String priceString,
                                      String priceCurrencyCode,
                                      String subscriptionPeriod,
                                      String iconUrl,
                                      String freeTrialPeriod) {
            this.appStoreSpecificObject = appStoreSpecificObject;
            this.productId = productId;
            this.title = title;
            this.description = description;
            this.type = type;
            this.priceAmount = priceAmount;
            this.priceString = priceString;
            this.priceCurrencyCode = priceCurrencyCode;
            this.subscriptionPeriod = subscriptionPeriod;
            this.iconUrl = iconUrl;
            this.freeTrialPeriod = freeTrialPeriod;
        }

        /**
         * Declares its own type variable W so the builder's type argument is inferred from the
         * store object passed in; passing a SkuDetails, for example, yields an
         * AppStoreProductDetailsBuilder<SkuDetails> with no explicit type argument. Arguments,
         * null included, are stored as given without validation.
         */
        public static <W> AppStoreProductDetailsBuilder<W> getInstance(W appStoreSpecificObject,
                                                               String productId,
                                                               String title,
                                                               String description,
                                                               String type,
                                                               double priceAmount,
                                                               String priceString,
                                                               String priceCurrencyCode,
                                                               String subscriptionPeriod,
                                                               String iconUrl,
                                                               String freeTrialPeriod) {
            return new AppStoreProductDetailsBuilder<>(  appStoreSpecificObject,
                                                    productId, title,
                    description, type,
                     priceAmount,
                     priceString, priceCurrencyCode,
                     subscriptionPeriod, iconUrl, freeTrialPeriod);
        }

        /**
         * Each with* method mutates this builder and returns it, so optional values can be chained
         * in any order before build, e.g.
         * getInstance(...).withOfferToken(t).withBasePlanId(b).build().
         */
        public AppStoreProductDetailsBuilder<V> withPriceCurrencySymbol(String priceCurrencySymbol) {
            this.priceCurrencySymbol = priceCurrencySymbol;
            return this;
        }

        public AppStoreProductDetailsBuilder<V> withIntroductoryPriceString(String introductoryPriceString) {
            this.introductoryPriceString = introductoryPriceString;
            return this;
        }
        public AppStoreProductDetailsBuilder<V> withIntroductoryPriceAmount(double introductoryPriceAmount) {
            this.introductoryPriceAmount = introductoryPriceAmount;
            return this;
        }
        public AppStoreProductDetailsBuilder<V> withIntroductoryPriceCycles(String introductoryPriceCycles) {
            this.introductoryPriceCycles = introductoryPriceCycles;
            return this;
        }
        public AppStoreProductDetailsBuilder<V> withIntroductoryPricePeriod(String introductoryPricePeriod) {
            this.introductoryPricePeriod = introductoryPricePeriod;
            return this;
        }

        public AppStoreProductDetailsBuilder<V> withItemDownloadUrl(String itemDownloadUrl) {
            this.itemDownloadUrl = itemDownloadUrl;
            return this;
        }

        public AppStoreProductDetailsBuilder<V> withOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }
        public AppStoreProductDetailsBuilder<V> withBasePlanId(String basePlanId) {
            this.basePlanId = basePlanId;
            return this;
        }

        public AppStoreProductDetailsBuilder<V> withOfferId(String offerId) {
            this.offerId = offerId;
            return this;
        }

        public AppStoreProductDetailsBuilder<V> withFreeTrialEligibility(boolean isEligibleForFreeTrial) {
            this.isEligibleForFreeTrial = isEligibleForFreeTrial;
            return this;
        }


        /**
         * Can be called more than once; every call makes a new, independent snapshot of the
         * builder's current values, so a setter called between two build calls changes only the
         * second result.
         */
        public AppStoreProductDetails<V> build() {
            return new AppStoreProductDetails<>(this);
        }
    }
}
