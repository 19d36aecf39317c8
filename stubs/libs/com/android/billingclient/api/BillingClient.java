/*
 * Stand-in for Google Play Billing Library 6.x (com.android.billingclient:billing), which no
 * registry here serves: the billing client, with both the ProductDetails and the SkuDetails
 * queries of the 6.x surface. Only the members the SDK calls. It answers from PlayStore on the
 * main thread: no purchases owned, and a purchase flow ends without payment.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        final int code = PlayStore.setupResponseCode;
        ready = code == BillingResponseCode.OK;
        PlayStore.post(() -> stateListener.onBillingSetupFinished(PlayStore.result(code, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.productType, responseListener);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        BillingResult result = PlayStore.nextPurchaseQueryResult();
        List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK
                ? PlayStore.ownedPurchases(productType) : Collections.emptyList();
        PlayStore.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        BillingResult result = PlayStore.nextPurchaseQueryResult();
        List<PurchaseHistoryRecord> records = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            records = new ArrayList<>();
            for (Purchase p : PlayStore.ownedPurchases(skuType)) {
                try {
                    records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
                } catch (JSONException ignored) {
                    // the store wrote it
                }
            }
        }
        final List<PurchaseHistoryRecord> answer = records;
        PlayStore.post(() -> responseListener.onPurchaseHistoryResponse(result, answer));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> out = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product p : params.products) {
                ProductDetails details = PlayStore.productDetails(p.productId, p.productType);
                if (details != null) {
                    out.add(details);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PlayStore.post(() -> responseListener.onProductDetailsResponse(PlayStore.result(BillingResponseCode.OK, ""), out));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> out = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                SkuDetails details = PlayStore.skuDetails(sku, params.type);
                if (details != null) {
                    out.add(details);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PlayStore.post(() -> responseListener.onSkuDetailsResponse(PlayStore.result(BillingResponseCode.OK, ""), out));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        PlayStore.post(() -> responseListener.onBillingConfigResponse(PlayStore.result(BillingResponseCode.OK, ""),
                new BillingConfig("US")));
    }

    /**
     * Shows the store's purchase sheet. Unpaid, the person leaves it without paying and the
     * listener hears USER_CANCELED; paid (test code only), it hears the new purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return PlayStore.result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (!PlayStore.paid) {
            PlayStore.post(() -> listener.onPurchasesUpdated(
                    PlayStore.result(BillingResponseCode.USER_CANCELED, "purchase flow ended without payment"), null));
        } else {
            try {
                String oldToken = params.subscriptionUpdateParams != null ? params.subscriptionUpdateParams.oldPurchaseToken : null;
                List<Purchase> bought = Collections.singletonList(
                        PlayStore.buy(context.getPackageName(), params.productId(), oldToken));
                PlayStore.post(() -> listener.onPurchasesUpdated(PlayStore.result(BillingResponseCode.OK, ""), bought));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return PlayStore.result(BillingResponseCode.OK, "");
    }
}
