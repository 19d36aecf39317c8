/*
 * Stand-in for Google Play Billing Library 6.x (com.android.billingclient:billing), which no
 * registry here serves: the billing config listener. Only the members the SDK calls. See PlayStore for what it answers.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
