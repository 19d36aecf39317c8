/*
 * Maps Play Billing's SkuDetails and Purchase objects onto the store-neutral
 * AppStoreProductDetails and AppStorePurchase. Each list method walks its input in order, skips
 * null elements and converts the rest through the matching single-object method. For product
 * details, the SkuDetails itself goes to the builder along with the fields read from it. Purchases
 * take their product type from the caller, not from the purchase.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.android;

import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreObjectConverter;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchase;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Converter for the SkuDetails form of Google Play Billing, used by AndroidBillingManager.
 */
public class AndroidAppStoreObjectConverter extends AppStoreObjectConverter<SkuDetails, Purchase> {

    @Override
    public List<AppStoreProductDetails<SkuDetails>> toAppStoreProductDetailsList(List<SkuDetails> skuDetailsList) {
        List<AppStoreProductDetails<SkuDetails>> result = new ArrayList<>();
        // A null list throws a NullPointerException; null elements are dropped, so the result can
        // be shorter than the input.
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails != null) {
                result.add(toAppStoreProductDetails(skuDetails));
            }
        }
        return result;
    }

    /**
     * Introductory cycles become text, e.g. 2 becomes "2", and an introductory amount of 0 micros
     * becomes 0.0.
     */
    @Override
    public AppStoreProductDetails<SkuDetails> toAppStoreProductDetails(SkuDetails skuDetails) {
        // Prices come in micros and are turned into units, e.g. 9_990_000 becomes 9.99.
        return AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(skuDetails, skuDetails.getSku(),
                        skuDetails.getTitle(),
                        skuDetails.getDescription(),
                        skuDetails.getType(),
                        skuDetails.getPriceAmountMicros() / 1000000.0,
                        skuDetails.getPrice(),
                        skuDetails.getPriceCurrencyCode(),
                        skuDetails.getSubscriptionPeriod(),
                        skuDetails.getIconUrl(),
                        skuDetails.getFreeTrialPeriod())
                .withIntroductoryPriceString(skuDetails.getIntroductoryPrice())
                .withIntroductoryPriceAmount(skuDetails.getIntroductoryPriceAmountMicros() / 1000000.0)
                .withIntroductoryPriceCycles(String.valueOf(skuDetails.getIntroductoryPriceCycles()))
                .withIntroductoryPricePeriod(skuDetails.getIntroductoryPricePeriod())
                .build();
    }

    /**
     * The one productType is applied to every purchase in the list.
     */
    @Override
    public List<AppStorePurchase> toAppStorePurchaseList(List<Purchase> purchaseList, String productType) {
        List<AppStorePurchase> result = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            if (purchase != null) {
                result.add(toAppStorePurchase(purchase, productType));
            }
        }
        return result;
    }

    /**
     * Throws IndexOutOfBoundsException when the purchase lists no products.
     */
    @Override
    public AppStorePurchase toAppStorePurchase(Purchase purchase, String productType) {
        // Only the first product of a purchase is kept.
        return AppStorePurchase.AppStorePurchaseBuilder.getInstance(purchase.getOriginalJson(),
                        purchase.getPurchaseToken(), purchase.getProducts().get(0))
                .withSignature(purchase.getSignature())
                .withAcknowledge(purchase.isAcknowledged())
                .withProductType(productType)
                .build();
    }
}
