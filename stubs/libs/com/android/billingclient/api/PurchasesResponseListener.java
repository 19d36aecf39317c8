/*
 * Stand-in for Google Play Billing Library 6.x (com.android.billingclient:billing), which no
 * registry here serves: the purchases query listener. Only the members the SDK calls. See PlayStore for what it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
