/*
 * Maps Samsung IAP's ProductVo and PurchaseVo onto the store-neutral types. Each list method skips
 * null elements and converts the rest one by one, in order. Unlike the Play converter, the item
 * price is passed as given with no micros scaling, and the currency symbol and download URL are
 * added to the details.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.samsung;

import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreObjectConverter;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchase;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Converter for Samsung IAP's value objects, used by SamsungBillingManager. On Samsung the
 * purchase id plays the role of the purchase token.
 */
public class SamsungAppStoreObjectConverter extends AppStoreObjectConverter<ProductVo, PurchaseVo> {

    @Override
    public List<AppStoreProductDetails<ProductVo>> toAppStoreProductDetailsList(List<ProductVo> productVos) {
        List<AppStoreProductDetails<ProductVo>> result = new ArrayList<>();
        // A null list throws a NullPointerException; null elements are dropped.
        for (ProductVo productVo : productVos) {
            if (productVo != null) {
                result.add(toAppStoreProductDetails(productVo));
            }
        }
        return result;
    }

    /**
     * String.concat throws on a null multiplier or a null unit, so both must be set for every
     * product passed in.
     */
    @Override
    public AppStoreProductDetails<ProductVo> toAppStoreProductDetails(ProductVo productVo) {
        // The period is the multiplier and the unit joined as text, e.g. "1" + "MONTH" gives
        // "1MONTH".
        return AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(productVo, productVo.getItemId(),
                        productVo.getItemName(),
                        productVo.getItemDesc(),
                        productVo.getType(),
                        productVo.getItemPrice(),
                        productVo.getItemPriceString(),
                        productVo.getCurrencyCode(),
                        productVo.getSubscriptionDurationMultiplier().concat(productVo.getSubscriptionDurationUnit()),
                        productVo.getItemImageUrl(),
                        productVo.getFreeTrialPeriod())
                .withPriceCurrencySymbol(productVo.getCurrencyUnit())
                .withItemDownloadUrl(productVo.getItemDownloadUrl())
                .build();
    }

    /**
     * The one productType is applied to every purchase in the list.
     */
    @Override
    public List<AppStorePurchase> toAppStorePurchaseList(List<PurchaseVo> purchaseList, String productType) {
        List<AppStorePurchase> result = new ArrayList<>();
        for (PurchaseVo purchaseVo : purchaseList) {
            if (purchaseVo != null) {
                result.add(toAppStorePurchase(purchaseVo, productType));
            }
        }
        return result;
    }

    @Override
    public AppStorePurchase toAppStorePurchase(PurchaseVo purchaseVo, String productType) {
        // No signature or acknowledgement is set, so the purchase has a null signature and is not
        // acknowledged; the caller's productType replaces the default.
        return AppStorePurchase.AppStorePurchaseBuilder.getInstance(purchaseVo.getJsonString(),
                        purchaseVo.getPurchaseId(), purchaseVo.getItemId())
                .withProductType(productType)
                .build();
    }
}
