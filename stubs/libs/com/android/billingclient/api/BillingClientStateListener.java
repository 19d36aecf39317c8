/*
 * Stand-in for Google Play Billing Library 6.x (com.android.billingclient:billing), which no
 * registry here serves: the connection listener. Only the members the SDK calls. See PlayStore for what it answers.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
