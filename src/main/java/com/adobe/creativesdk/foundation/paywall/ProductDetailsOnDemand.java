package com.adobe.creativesdk.foundation.paywall;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Product data asked for with AdobePayWallHelper.requestProductData: the price details by product
 * id, which sources (AIS, the app store) they come from, and the ids AIS does not know.
 */
public class ProductDetailsOnDemand {
    private final EnumSet<AdobePayWallHelper.ProductDetailsSource> productDetailsSources;
    private final Map<String, ProductPriceDetails> productPriceDetails;
    private final List<String> invalidProductIds;

    ProductDetailsOnDemand(EnumSet<AdobePayWallHelper.ProductDetailsSource> productDetailsSources,
                           Map<String, ProductPriceDetails> productPriceDetails,
                           List<String> invalidProductIds) {
        this.productDetailsSources = productDetailsSources;
        this.productPriceDetails = productPriceDetails;
        this.invalidProductIds = invalidProductIds;
    }

    public Set<AdobePayWallHelper.ProductDetailsSource> getProductDetailsSources() {
        return productDetailsSources;
    }

    public Map<String, ProductPriceDetails> getProductPriceDetails() {
        return productPriceDetails;
    }

    public List<String> getInvalidProductIds() {
        return invalidProductIds;
    }
}
