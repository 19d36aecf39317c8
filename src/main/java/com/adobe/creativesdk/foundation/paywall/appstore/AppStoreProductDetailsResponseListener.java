package com.adobe.creativesdk.foundation.paywall.appstore;

import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult;

import java.util.List;

/**
 * The list holds AppStoreProductDetails of the store's own product type; its callers differ on
 * that element type, so the list is raw.
 */
public interface AppStoreProductDetailsResponseListener {
    @SuppressWarnings("rawtypes")
    void onAppStoreProductDetailsResponse(AppStoreBillingResult appStoreBillingResult, List appStoreProductDetailsList);
}
