/*
 * Stand-in for Google Play Billing Library 6.x (com.android.billingclient:billing), which no
 * registry here serves: the store behind BillingClient. It holds a product list with prices and
 * the purchases the account owns, which are none. It answers unpaid: a purchase flow ends as the
 * store ends it for a person who does not pay (USER_CANCELED). Its switches are package-private,
 * so only code in this package can turn them; none of the app's does, only test code
 * (src/test/java/com/android/billingclient/api) sets the store to paid or makes it fail.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayStore {
    /** Whether a purchase flow is paid. Off: every flow ends without payment. */
    static boolean paid;
    /** Whether a paid purchase comes back already acknowledged. */
    static boolean acknowledged;
    /** The answer to startConnection. */
    static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    /** How many purchase queries in a row answer failingQueryCode before they answer OK. */
    static int failingPurchaseQueries;
    static int failingQueryCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
    /** How many purchase queries were answered. */
    static int purchaseQueries;

    /** Purchases the account owns, as the store's purchase JSON, with their product type. */
    static final List<String[]> owned = new ArrayList<>();

    private PlayStore() {
    }

    static void reset() {
        paid = false;
        acknowledged = false;
        setupResponseCode = BillingClient.BillingResponseCode.OK;
        failingPurchaseQueries = 0;
        purchaseQueries = 0;
        owned.clear();
    }

    /** id, title, price in micros, formatted price, billing period, free-trial period or null. */
    private static final Object[][] PRODUCTS = {
            {"com.adobe.ultimatesuccess.premium.monthly", "Premium (monthly)", 9_990_000L, "$9.99", "P1M", null},
            {"com.adobe.ultimatesuccess.premium.yearly", "Premium (yearly)", 99_990_000L, "$99.99", "P1Y", "P1W"},
            {"com.adobe.ultimatesuccess.premium.weekly", "Premium (weekly)", 2_990_000L, "$2.99", "P1W", null},
    };

    private static Object[] product(String id) {
        for (Object[] p : PRODUCTS) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    static ProductDetails productDetails(String id, String type) throws JSONException {
        Object[] p = product(id);
        if (p == null || !BillingClient.ProductType.SUBS.equals(type)) {
            return null;
        }
        JSONArray offers = new JSONArray();
        offers.put(new JSONObject().put("offerIdToken", id + ":base").put("basePlanId", "base")
                .put("pricingPhases", new JSONArray().put(phase(p, (long) p[2], (String) p[3], (String) p[4], 1, 0)))
                .put("offerTags", new JSONArray()));
        if (p[5] != null) {
            offers.put(new JSONObject().put("offerIdToken", id + ":freetrial").put("basePlanId", "base").put("offerId", "freetrial")
                    .put("pricingPhases", new JSONArray().put(phase(p, 0L, "Free", (String) p[5], 2, 1))
                            .put(phase(p, (long) p[2], (String) p[3], (String) p[4], 1, 0)))
                    .put("offerTags", new JSONArray()));
        }
        return new ProductDetails(new JSONObject().put("productId", id).put("type", type).put("title", p[1])
                .put("name", p[1]).put("description", p[1] + " plan").put("subscriptionOfferDetails", offers).toString());
    }

    private static JSONObject phase(Object[] p, long micros, String formatted, String period, int recurrence, int cycles)
            throws JSONException {
        return new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD")
                .put("formattedPrice", formatted).put("billingPeriod", period)
                .put("recurrenceMode", recurrence).put("billingCycleCount", cycles);
    }

    static SkuDetails skuDetails(String id, String type) throws JSONException {
        Object[] p = product(id);
        if (p == null || !BillingClient.SkuType.SUBS.equals(type)) {
            return null;
        }
        JSONObject json = new JSONObject().put("productId", id).put("type", type).put("title", p[1])
                .put("description", p[1] + " plan").put("price", p[3]).put("price_amount_micros", p[2])
                .put("price_currency_code", "USD").put("subscriptionPeriod", p[4]).put("iconUrl", "");
        if (p[5] != null) {
            json.put("freeTrialPeriod", p[5]);
        }
        return new SkuDetails(json.toString());
    }

    /** Records a paid purchase of productId, replacing the one with oldToken if given. */
    static Purchase buy(String packageName, String productId, String oldToken) throws JSONException {
        if (oldToken != null) {
            owned.removeIf(o -> oldToken.equals(token(o[0])));
        }
        String json = new JSONObject().put("orderId", "GPA.STANDIN-" + (owned.size() + 1)).put("packageName", packageName)
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "play-" + UUID.randomUUID()).put("autoRenewing", true)
                .put("acknowledged", acknowledged).toString();
        owned.add(new String[]{json, BillingClient.ProductType.SUBS});
        return new Purchase(json, "");
    }

    private static String token(String json) {
        try {
            return new JSONObject(json).optString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }

    static List<Purchase> ownedPurchases(String type) {
        List<Purchase> out = new ArrayList<>();
        for (String[] o : owned) {
            if (o[1].equals(type)) {
                try {
                    out.add(new Purchase(o[0], ""));
                } catch (JSONException ignored) {
                    // the store wrote it
                }
            }
        }
        return out;
    }

    /** The result of the next purchases query: a failure while any are queued, else OK. */
    static BillingResult nextPurchaseQueryResult() {
        purchaseQueries++;
        if (failingPurchaseQueries > 0) {
            failingPurchaseQueries--;
            return result(failingQueryCode, "stand-in store failure");
        }
        return result(BillingClient.BillingResponseCode.OK, "");
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** Answers on the main thread, as the library does. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
