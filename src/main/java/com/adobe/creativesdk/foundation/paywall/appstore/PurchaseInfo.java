/*
 * Pairs one store purchase with the product details that describe it, forwarding purchase getters
 * to the purchase and price and offer getters to the details. The details may be null at
 * construction, as BillingManager passes them, and be set later through setAppStoreProductDetails.
 * The price, offer and store-name getters dereference the details, so those need to be set first.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.android.billingclient.api.SkuDetails;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

//Aggregate purchase and app store details information
public class PurchaseInfo {

    private final AppStorePurchase purchase;
    /**
     * Not final because a purchase query alone yields no details; they are filled in later.
     */
    private AppStoreProductDetails appStoreProductDetails;

    public PurchaseInfo(AppStorePurchase purchase, AppStoreProductDetails appStoreProductDetails) {
        this.purchase = purchase;
        this.appStoreProductDetails = appStoreProductDetails;
    }

    public AppStorePurchase getPurchase() {
        return purchase;
    }

    public String getPurchaseOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public String getProductId() {
        return purchase.getProductId();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getPriceCurrency() {
        return appStoreProductDetails.getPriceCurrencyCode();
    }

    public double getRegularPrice() {
        return appStoreProductDetails.getPriceAmount();
    }

    public double getIntroductoryPrice() {
        return appStoreProductDetails.getIntroductoryPriceAmount();
    }

    public String getIntroductoryPriceCycles() {
        return appStoreProductDetails.getIntroductoryPriceCycles();
    }

    public String getIntroductoryPricePeriod() {
        return appStoreProductDetails.getIntroductoryPricePeriod();
    }

    public String getBasePlanId() {
        return appStoreProductDetails.getBasePlanId();
    }

    public String getOfferId() {
        return appStoreProductDetails.getOfferId();
    }

    /**
     * Decides the store from the runtime type of the wrapped store object: a SkuDetails means
     * ANDROID and a ProductVo means SAMSUNG, while a null object or any other type gives UNKNOWN.
     */
    public PayWallController.AppStoreName getAppStoreName() {
        if(appStoreProductDetails.getAppStoreSpecificObject() != null) {
            if (appStoreProductDetails.getAppStoreSpecificObject() instanceof SkuDetails)
                return PayWallController.AppStoreName.ANDROID;
            else if (appStoreProductDetails.getAppStoreSpecificObject() instanceof ProductVo)
                return PayWallController.AppStoreName.SAMSUNG;
        }
        return PayWallController.AppStoreName.UNKNOWN;
    }

    public String getProductType() {
        return this.purchase.getProductType();
    }

    //This can happen if calling query purchases only, skuDetails can be updated later
    void setAppStoreProductDetails(AppStoreProductDetails appStoreProductDetails) {
        this.appStoreProductDetails = appStoreProductDetails;
    }

    @Override
    public String toString() {
        // Prefers the purchase's original JSON, then the store object's own text, and falls back
        // to the default Object form only when neither exists.
        if(purchase != null) {
            return purchase.getOriginalJson();
        }

        if(appStoreProductDetails != null && appStoreProductDetails.getAppStoreSpecificObject() != null) {
            return appStoreProductDetails.getAppStoreSpecificObject().toString();
        }
        return super.toString();
    }
}
