/*
 * Converts Google Play Billing product and purchase objects into the store-neutral
 * AppStoreProductDetails and AppStorePurchase models. The list methods drop null entries and map
 * each remaining item through the single-item converters. A subscription product is read in two
 * passes over its offers: the first takes trial and introductory pricing from the first offer that
 * carries an offer id, and the second takes the regular price from the first offer without one and
 * builds the result.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.google

import android.text.TextUtils
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreObjectConverter
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchase
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

class GoogleAppStoreObjectConverter : AppStoreObjectConverter<ProductDetails, Purchase>() {
    override fun toAppStoreProductDetailsList(appStoreSpecificObjects: List<ProductDetails?>): MutableList<AppStoreProductDetails<ProductDetails>> {
        return appStoreSpecificObjects.filterNotNull().map { toAppStoreProductDetails(it) }
            .toMutableList()
    }

    override fun toAppStoreProductDetails(productDetails: ProductDetails): AppStoreProductDetails<ProductDetails> {
        var productId: String
        var title: String
        var description: String
        var productPrice = 0.0
        var priceAmountMicros: Long = 0
        var formattedPrice: String
        var priceCurrencyCode: String
        var billingPeriod: String
        var freeTrialPeriod = ""
        var introductoryPriceString = ""
        var introductoryPricePeriod = ""
        var introductoryPriceCycles = 0
        var freeTrialEligibility = false
        var offerId = ""
        var offerToken = ""
        var basePlanId = ""

        productId = productDetails.getProductId()
        title = productDetails.getTitle()
        description = productDetails.getDescription()
        val productType = productDetails.getProductType()
        // The !! requires a subscription product, since null subscription offer details throw
        // here. offerToken and basePlanId are set before the skip, so they come from the first
        // offer with an id, or from the last offer if none has one. E.g. for offers [plain, promo
        // "x"], the plain one is skipped, promo sets the token and offer data, then the loop
        // stops.
        for (offerDetails in productDetails.getSubscriptionOfferDetails()!!) {
            offerToken = offerDetails.getOfferToken()
            basePlanId = offerDetails.getBasePlanId()
            // Only the first offer that has an offer id supplies the offer data
            if (TextUtils.isEmpty(offerDetails.getOfferId())) {
                continue
            }
            offerId = offerDetails.getOfferId() ?: ""
            freeTrialEligibility = false
            val pricingPhases = offerDetails.getPricingPhases()
            for (phase in pricingPhases.getPricingPhaseList()) {
                // A zero-price phase marks the free trial; recurrence mode 2 is the billing
                // library's finite-recurring mode, taken as the introductory price. If several
                // phases match, the last one wins.
                if (phase.getPriceAmountMicros() == 0L) {
                    freeTrialPeriod = phase.getBillingPeriod()
                    freeTrialEligibility = true
                } else if (phase.getRecurrenceMode() == 2) {
                    // Finitely recurring phase: introductory price
                    priceAmountMicros = phase.getPriceAmountMicros()
                    introductoryPriceString = phase.getFormattedPrice()
                    introductoryPriceCycles = phase.getBillingCycleCount()
                    introductoryPricePeriod = phase.getBillingPeriod()
                }
            }
            break
        }
        for (offerDetails in productDetails.getSubscriptionOfferDetails()!!) {
            if (offerDetails.getOfferId().isNullOrEmpty()) {
                val pricingPhases = offerDetails.getPricingPhases()?.getPricingPhaseList()
                val pricingPhase = pricingPhases?.get(0)
                // The regular price comes from the first pricing phase in micros, e.g. 4990000
                // becomes 4.99; the list must not be empty or get(0) throws.
                productPrice = if (pricingPhase != null) pricingPhase.getPriceAmountMicros() / 1E6 else 0.0

                formattedPrice = pricingPhase?.getFormattedPrice() ?: ""
                priceCurrencyCode = pricingPhase?.getPriceCurrencyCode() ?: ""
                billingPeriod = pricingPhase?.getBillingPeriod() ?: ""
                val productDetailsBuilder = AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(
                    productDetails,
                    productId,
                    title,
                    description,
                    productType,
                    productPrice,
                    formattedPrice,
                    priceCurrencyCode,
                    billingPeriod,
                    "",
                    freeTrialPeriod
                )
                productDetailsBuilder.withIntroductoryPriceString(introductoryPriceString)
                // Micros to units: 1990000 becomes 1.99; with no introductory phase this stays 0.0
                // and the cycle count is "0".
                productDetailsBuilder.withIntroductoryPriceAmount(priceAmountMicros.toDouble() / 1000000)
                productDetailsBuilder.withIntroductoryPriceCycles(introductoryPriceCycles.toString())
                productDetailsBuilder.withIntroductoryPricePeriod(introductoryPricePeriod)
                productDetailsBuilder.withOfferToken(offerToken)
                productDetailsBuilder.withBasePlanId(basePlanId)
                productDetailsBuilder.withOfferId(offerId)
                productDetailsBuilder.withFreeTrialEligibility(freeTrialEligibility)
                return productDetailsBuilder.build()
            }
        }
        // Reached only when every offer has an offer id, so no offer can supply the regular price.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun toAppStorePurchaseList(
        purchaseList: List<Purchase?>,
        productType: String
    ): MutableList<AppStorePurchase> {
        return purchaseList.filterNotNull()
            .map { purchase -> toAppStorePurchase(purchase, productType) }
            .toMutableList()
    }

    override fun toAppStorePurchase(purchase: Purchase, productType: String): AppStorePurchase {
        // Only the first product id of the purchase is kept; getProducts() must be non-empty or
        // get(0) throws.
        return AppStorePurchase.AppStorePurchaseBuilder.getInstance(
            purchase.getOriginalJson(),
            purchase.getPurchaseToken(),
            purchase.getProducts().get(0)
        ).withSignature(purchase.getSignature()).withAcknowledge(purchase.isAcknowledged())
            .withProductType(productType).build()
    }
}
