/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: a product's details. Only the members the SDK calls. See GalaxyStore for what it answers.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {
    public ProductVo(String jsonString) {
        super(jsonString);
    }

    public String getItemImageUrl() {
        return json.optString("mItemImageUrl");
    }

    public String getItemDownloadUrl() {
        return json.optString("mItemDownloadUrl");
    }

    public String getFreeTrialPeriod() {
        return json.optString("mFreeTrialPeriod");
    }

    public String getSubscriptionDurationUnit() {
        return json.optString("mSubscriptionDurationUnit");
    }

    public String getSubscriptionDurationMultiplier() {
        return json.optString("mSubscriptionDurationMultiplier");
    }
}
