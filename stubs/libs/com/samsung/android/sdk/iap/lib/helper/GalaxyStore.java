/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: the store behind IapHelper. It holds a product list with prices and the
 * items the account owns, which are none. It answers unpaid: a payment ends as the store ends it
 * for a person who does not pay (error 1, payment cancelled). Its switches are package-private,
 * so only code in this package can turn them; none of the app's does, only test code
 * (src/test/java/com/samsung/android/sdk/iap/lib/helper) sets it to paid.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class GalaxyStore {
    /** Whether a payment is paid. Off: every payment ends without payment. */
    static boolean paid;
    /** When set, a paid payment carries this pass-through value instead of the one sent. */
    static String passThroughReturned;
    /** Owned items, as the store's JSON. */
    static final List<String> owned = new ArrayList<>();

    private GalaxyStore() {
    }

    static void reset() {
        paid = false;
        passThroughReturned = null;
        owned.clear();
    }

    /** id, name, price, price text, duration unit. */
    private static final Object[][] PRODUCTS = {
            {"com.adobe.ultimatesuccess.premium.monthly", "Premium (monthly)", 9.99, "$9.99", "MONTH"},
            {"com.adobe.ultimatesuccess.premium.yearly", "Premium (yearly)", 99.99, "$99.99", "YEAR"},
            {"com.adobe.ultimatesuccess.premium.weekly", "Premium (weekly)", 2.99, "$2.99", "WEEK"},
    };

    static JSONObject product(String id) throws JSONException {
        for (Object[] p : PRODUCTS) {
            if (p[0].equals(id)) {
                return new JSONObject().put("mItemId", id).put("mItemName", p[1]).put("mItemDesc", p[1] + " plan")
                        .put("mItemPrice", p[2]).put("mItemPriceString", p[3]).put("mCurrencyUnit", "$")
                        .put("mCurrencyCode", "USD").put("mItemImageUrl", "").put("mItemDownloadUrl", "")
                        .put("mType", "subscription").put("mConsumableYN", "N").put("mFreeTrialPeriod", "")
                        .put("mSubscriptionDurationUnit", p[4]).put("mSubscriptionDurationMultiplier", "1");
            }
        }
        return null;
    }

    /** Records a paid payment and returns its JSON. */
    static String pay(String itemId, String passThrough) throws JSONException {
        String sent = passThroughReturned != null ? passThroughReturned : passThrough;
        JSONObject json = product(itemId).put("mPaymentId", "TPMT-STANDIN-" + (owned.size() + 1))
                .put("mPurchaseId", "galaxy-" + UUID.randomUUID())
                .put("mPassThroughParam", Base64.encodeToString(sent.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("mPurchaseDate", "2025.01.01 00:00:00");
        owned.add(json.toString());
        return json.toString();
    }

    static ErrorVo error(int code, String message) {
        ErrorVo vo = new ErrorVo();
        vo.setError(code, message);
        return vo;
    }

    /** Answers on the main thread. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
