package com.adobe.creativesdk.foundation.paywall.appstore;

import java.util.List;

/**
 * Turns one store's own product and purchase objects into the store-neutral
 * AppStoreProductDetails and AppStorePurchase.
 *
 * @param <T> the store's product details type
 * @param <P> the store's purchase type
 */
public abstract class AppStoreObjectConverter<T, P> {

    public abstract List<AppStoreProductDetails<T>> toAppStoreProductDetailsList(List<T> appStoreSpecificObjects);

    public abstract AppStoreProductDetails<T> toAppStoreProductDetails(T appStoreSpecificObject);

    public abstract List<AppStorePurchase> toAppStorePurchaseList(List<P> purchaseList, String productType);

    public abstract AppStorePurchase toAppStorePurchase(P purchase, String productType);
}
