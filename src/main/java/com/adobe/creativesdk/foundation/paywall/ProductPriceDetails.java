package com.adobe.creativesdk.foundation.paywall;

import com.adobe.creativesdk.foundation.paywall.ais.dao.Product;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.google.gson.annotations.SerializedName;

/**
 * Class for wrapping Product Details from AIS and AppStore
 */
public class ProductPriceDetails {
    // Android specific information needed for Making payment for an item
    @SerializedName("app_store_product_details")
    private final AppStoreProductDetails appStoreProductDetails;
    // AIS Specific product details
    @SerializedName("ais_product_details")
    private final Product productDetails;

    /**
     * Either part may be null: onProductIDsFetchedFromAIS passes a null app-store part whenever
     * the app store fetch did not succeed.
     */
    ProductPriceDetails(final AppStoreProductDetails appStoreProductDetails,
                        final Product productDetails) {
        this.appStoreProductDetails = appStoreProductDetails;
        this.productDetails = productDetails;
    }
    /**
     * Method gives us android specific extra details for making payment for an product via appStore
     * @return
     * Android specific extra details for making payment
     */
    public AppStoreProductDetails getAppStoreProductDetails() {
        return appStoreProductDetails;
    }

    /**
     * Method gives us AIS specific extra details
     * @return
     * AIS specific extra details for making payment
    */
    public Product getProductDetails() {
        return productDetails;
    }

    @Override
    public String toString() {
        StringBuilder productPriceDetails = new StringBuilder();
        productPriceDetails.append("{");
        // The AIS details are written whether or not the app-store object is present.
        if (appStoreProductDetails != null && appStoreProductDetails.getAppStoreSpecificObject() != null) {
            // Keys match the @SerializedName names, so this text uses the same field names as the
            // Gson form.
            productPriceDetails.append("\"app_store_product_details\":")
                    .append(appStoreProductDetails.getAppStoreSpecificObject().toString());
        }
        if (productDetails != null) {
            productPriceDetails.append(productPriceDetails.length() > 1 ? "," : "")
                    .append("\"ais_product_details\":")
                    .append(productDetails.toString());
        }
        productPriceDetails.append("}");
        return productPriceDetails.toString();
    }
}
