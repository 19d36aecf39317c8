/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: a finished payment; the pass-through value travels Base64-encoded, as the store sends it. Only the members the SDK calls. See GalaxyStore for what it answers.
 */
package com.samsung.android.sdk.iap.lib.vo;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPassThroughParam() {
        String encoded = json.optString("mPassThroughParam", null);
        return encoded == null ? null : new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
