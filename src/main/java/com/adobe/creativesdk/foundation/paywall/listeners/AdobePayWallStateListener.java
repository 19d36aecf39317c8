/*
 * Reports each step of the pay wall flow through four callbacks, one per outcome, each given the
 * step's data source, state and a PayWallStateParameters. A report is made by
 * PayWallStateParametersBuilder.build with source, state, store name and timestamp, then filled by
 * one for... method, which writes named values into its map and returns the same object. Every
 * variant except forNGLQueryDone calls its base method first and then adds its own keys, so a
 * listener finds the base keys in each outcome of a step.
 */
package com.adobe.creativesdk.foundation.paywall.listeners;

import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.ProductPriceDetails;
import com.adobe.creativesdk.foundation.paywall.ais.dao.AISProductCatalogResponse;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISException;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Listener for the pay wall's progress (for example to show and hide a spinner). Each step of
 * NGL, AIS and the app store is reported as it starts and as it ends, with its parameters.
 */
public interface AdobePayWallStateListener {

    /**
     * The service a reported step talks to; each callback receives it both as an argument and
     * inside the parameters.
     */
    enum DataSource {
        NGL,
        AIS,
        APP_STORE
    }

    /**
     * The step being reported; the for... methods of PayWallStateParameters are grouped by these
     * steps and their sources.
     */
    enum PayWallState {
        QueryNGLUserProfile,
        QueryCommerceNGLWorkflow,
        ReportCommerceNGLWorkflowResult,
        ClaimPurchase,
        ProductPriceDetails,
        AppStoreNewPurchase,
        AppStoreChangePlan
    }

    enum PayWallStateProgress {
        onStart,
        onSuccess,
        onError,
        onCancelled
    }

    void onStart(DataSource dataSource, PayWallState payWallState, PayWallStateParameters parameters);

    void onSuccess(DataSource dataSource, PayWallState payWallState, PayWallStateParameters parameters);

    void onError(DataSource dataSource, PayWallState payWallState, PayWallStateParameters parameters);

    void onCancelled(DataSource dataSource, PayWallState payWallState, PayWallStateParameters parameters);

    /**
     * Cannot be instantiated. build is the way code outside PayWallStateParameters creates one,
     * since that class's constructor is private and is reachable here only because both classes
     * are nested in the same interface.
     */
    final class PayWallStateParametersBuilder {
        private PayWallStateParametersBuilder() {
        }

        /**
         * Returns a report whose value map is empty; chain one for... call on it to add the step's
         * values.
         */
        public static PayWallStateParameters build(DataSource dataSource, PayWallState payWallState, String storeName, long timestamp) {
            return new PayWallStateParameters(dataSource, payWallState, storeName, timestamp);
        }
    }

    /**
     * The source, state, store and time of one report, and the values of its step by name (for
     * example "productId", "purchaseInfo", "error").
     */
    final class PayWallStateParameters {
        private final DataSource dataSource;
        private final PayWallState payWallState;
        private final String storeName;
        private final long timestamp;
        /**
         * Made once per report and written in place by with; a later write to the same key
         * replaces the earlier value.
         */
        private final Map<String, Object> values = new HashMap<>();

        private PayWallStateParameters(DataSource dataSource, PayWallState payWallState, String storeName, long timestamp) {
            this.dataSource = dataSource;
            this.payWallState = payWallState;
            this.storeName = storeName;
            this.timestamp = timestamp;
        }

        public DataSource getDataSource() {
            return dataSource;
        }

        public PayWallState getPayWallState() {
            return payWallState;
        }

        public String getStoreName() {
            return storeName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * A read-only view over the live map, so values added after this call still show through
         * it, but a listener cannot change them.
         */
        public Map<String, Object> getValues() {
            return Collections.unmodifiableMap(values);
        }

        /**
         * Takes keys and values in turn: keys must be Strings and the count even, or the cast
         * fails or i + 1 runs past the end. For example, forNGLQueryWorkflowError adds "error" to
         * the four keys of forNGLQueryWorkflow, giving five.
         */
        private PayWallStateParameters with(Object... keysAndValues) {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                values.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return this;
        }

        public PayWallStateParameters forNGLQueryWorkflow(String appId, JSONObject workflow, JSONObject appStoreParams, boolean isNetworkCall) {
            return with("appId", appId, "workflow", workflow, "appStoreParams", appStoreParams, "isNetworkCall", isNetworkCall);
        }

        public PayWallStateParameters forNGLQueryWorkflowError(String appId, JSONObject workflow, JSONObject appStoreParams, boolean isNetworkCall, AdobeCSDKException error) {
            return forNGLQueryWorkflow(appId, workflow, appStoreParams, isNetworkCall).with("error", error);
        }

        /**
         * Does not build on forNGLQueryWorkflow: it holds "profileResult" and no "workflow".
         */
        public PayWallStateParameters forNGLQueryDone(String appId, AdobeNGLProfileResult profileResult, JSONObject appStoreParams, boolean isNetworkCall) {
            return with("appId", appId, "profileResult", profileResult, "appStoreParams", appStoreParams, "isNetworkCall", isNetworkCall);
        }

        /**
         * Uses the same "workflow" key as forNGLQueryWorkflow but stores a Workflow rather than a
         * JSONObject, so a reader must check the type.
         */
        public PayWallStateParameters forNGLQueryEntitlement(String appId, Workflow workflow, JSONObject appStoreParams, boolean isNetworkCall) {
            return with("appId", appId, "workflow", workflow, "appStoreParams", appStoreParams, "isNetworkCall", isNetworkCall);
        }

        public PayWallStateParameters forNGLQueryEntitlementError(String appId, Workflow workflow, JSONObject appStoreParams, boolean isNetworkCall, AdobeCSDKException error) {
            return forNGLQueryEntitlement(appId, workflow, appStoreParams, isNetworkCall).with("error", error);
        }

        public PayWallStateParameters forAISClaimPurchase(String appId, PurchaseInfo purchaseInfo, boolean isRestore) {
            return with("appId", appId, "purchaseInfo", purchaseInfo, "isRestore", isRestore);
        }

        public PayWallStateParameters forAISClaimPurchaseDone(String appId, PurchaseInfo purchaseInfo, boolean isRestore, AdobeNetworkHttpResponse response) {
            // Keeps only the status code, read from response here, so response must not be null.
            return forAISClaimPurchase(appId, purchaseInfo, isRestore).with("statusCode", response.getStatusCode());
        }

        public PayWallStateParameters forAISClaimPurchaseError(String appId, PurchaseInfo purchaseInfo, boolean isRestore, AISException error) {
            return forAISClaimPurchase(appId, purchaseInfo, isRestore).with("error", error);
        }

        public PayWallStateParameters forAISProductPriceDetails(String appId, String offerGroupId) {
            return with("appId", appId, "offerGroupId", offerGroupId);
        }

        public PayWallStateParameters forAISProductPriceDetailsDone(String appId, String offerGroupId, AISProductCatalogResponse catalog, AdobeNetworkHttpResponse response) {
            return forAISProductPriceDetails(appId, offerGroupId).with("catalog", catalog, "statusCode", response.getStatusCode());
        }

        public PayWallStateParameters forAISProductPriceDetailsError(String appId, String offerGroupId, AISException error) {
            return forAISProductPriceDetails(appId, offerGroupId).with("error", error);
        }

        public PayWallStateParameters forAppStoreNewPurchase(String productId, ProductPriceDetails priceDetails) {
            return with("productId", productId, "productPriceDetails", priceDetails);
        }

        public PayWallStateParameters forAppStoreNewPurchaseDone(String productId, ProductPriceDetails priceDetails, PurchaseInfo purchaseInfo) {
            return forAppStoreNewPurchase(productId, priceDetails).with("purchaseInfo", purchaseInfo);
        }

        public PayWallStateParameters forAppStoreNewPurchaseCancelled(String productId, ProductPriceDetails priceDetails) {
            // Same keys as the start report; only the onCancelled callback tells the cancel apart.
            return forAppStoreNewPurchase(productId, priceDetails);
        }

        /**
         * The int is stored boxed under "errorCode", while the NGL and AIS error variants store an
         * exception under "error".
         */
        public PayWallStateParameters forAppStoreNewPurchaseError(String productId, ProductPriceDetails priceDetails, int errorCode) {
            return forAppStoreNewPurchase(productId, priceDetails).with("errorCode", errorCode);
        }

        public PayWallStateParameters forAppStoreChangePlan(String fromProductId, String toProductId, ProductPriceDetails priceDetails) {
            // The target goes under "productId", the key new purchases use, so the bought product
            // is read the same way in both states; the current product is under "fromProductId".
            return with("fromProductId", fromProductId, "productId", toProductId, "productPriceDetails", priceDetails);
        }

        public PayWallStateParameters forAppStoreChangePlanDone(String fromProductId, String toProductId, ProductPriceDetails priceDetails, PurchaseInfo purchaseInfo) {
            return forAppStoreChangePlan(fromProductId, toProductId, priceDetails).with("purchaseInfo", purchaseInfo);
        }

        public PayWallStateParameters forAppStoreChangePlanCancelled(String fromProductId, String toProductId, ProductPriceDetails priceDetails) {
            return forAppStoreChangePlan(fromProductId, toProductId, priceDetails);
        }

        public PayWallStateParameters forAppStoreChangePlanError(String fromProductId, String toProductId, ProductPriceDetails priceDetails, int errorCode) {
            return forAppStoreChangePlan(fromProductId, toProductId, priceDetails).with("errorCode", errorCode);
        }
    }
}
