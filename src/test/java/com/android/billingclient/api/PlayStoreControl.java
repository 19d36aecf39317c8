package com.android.billingclient.api;

import org.json.JSONException;

/** Test-only switches of the Play Billing stand-in's store (PlayStore). */
public final class PlayStoreControl {
    private PlayStoreControl() {
    }

    public static void reset() {
        PlayStore.reset();
    }

    public static void setPaid(boolean paid) {
        PlayStore.paid = paid;
    }

    public static void setAcknowledged(boolean acknowledged) {
        PlayStore.acknowledged = acknowledged;
    }

    public static void failSetup(int responseCode) {
        PlayStore.setupResponseCode = responseCode;
    }

    public static void failPurchaseQueries(int count) {
        PlayStore.failingPurchaseQueries = count;
    }

    public static int purchaseQueries() {
        return PlayStore.purchaseQueries;
    }

    /** Gives the account an owned purchase of the product, of the given type; returns its token. */
    public static String own(String productId, String type) throws JSONException {
        Purchase purchase = PlayStore.buy("com.adobe.ultimatesuccess", productId, null);
        String[] entry = PlayStore.owned.remove(PlayStore.owned.size() - 1);
        PlayStore.owned.add(new String[]{entry[0], type});
        return purchase.getPurchaseToken();
    }
}
