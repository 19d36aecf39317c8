/*
 * Callback that receives a store's billing result together with the country code the store
 * reported.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult;

public interface AppStoreCountryCodeListener {
    void onAppStoreCountryCodeResponse(AppStoreBillingResult appStoreBillingResult, String countryCode);
}
