/*
 * Callback that receives a store's billing result and the purchases it found, as store-neutral
 * AppStorePurchase objects.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult;

import java.util.List;

public interface AppStorePurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(AppStoreBillingResult appStoreBillingResult, List<AppStorePurchase> appStorePurchaseList);
}
