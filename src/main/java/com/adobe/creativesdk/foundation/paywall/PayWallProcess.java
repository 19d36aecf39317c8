/*
 * Drives a paywall flow across three services: the app store reached through AppStoreGateway, the
 * AIS session that holds the product catalog and claims receipts, and the NGL licensing manager
 * that hands out workflows and accepts responses to them. Subclasses supply the purchase launch,
 * the NGL workflow fetch and the AIS and null-workflow hooks. This base keeps the shared state:
 * the gateway, the app store purchase tokens, the AIS products, the last NGL profile and the
 * workflow being answered. A usual path sets up billing, stores purchase tokens from the store
 * history and fetches an NGL workflow. handleWorkFlow then dispatches on the workflow id to a
 * purchase, an AIS restore or a change of id, and a finished purchase is claimed at AIS and
 * reported back to NGL. With no NGL app id configured, the NGL calls are skipped and AIS restores
 * or locally built workflow results are used instead.
 */
package com.adobe.creativesdk.foundation.paywall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeAccessProfileQueryParams;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNextGenerationLicensingManager;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLWorkflowHelper;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.paywall.ais.AdobeAppStoreIntegrationSession;
import com.adobe.creativesdk.foundation.paywall.ais.dao.AISProductCatalogResponse;
import com.adobe.creativesdk.foundation.paywall.ais.dao.Product;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISErrorCode;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISException;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreGateway;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreSetUpResult;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallError;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallException;
import com.adobe.creativesdk.foundation.paywall.renderer.PayWallRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps per-paywall state that is read and written from many asynchronous callbacks; no field is
 * synchronized, and most NGL and AIS calls here are given a Handler on the main looper, so state
 * changes follow the order in which those callbacks arrive.
 */
abstract class PayWallProcess {

    private static final String TAG = "PayWallProcess";
    /**
     * Retry cap for cancelled restore workflows: restoreTrialCount goes 1 and 2 with a retry each
     * time, and on 3 the restore gives up with UnableToRestorePurchase.
     */
    private static final int MAXIMUM_RESTORE_TRIALS = 3;
    /**
     * Replaced by a fresh AppStoreGateway.getInstance result in setUpAppStore (when not connected)
     * and in every restoreAppStore call, so a reference held elsewhere can go stale.
     */
    AppStoreGateway appStoreGateway;
    //reference that points to the context of the activity which started a purchase
    WeakReference<Activity> payWallActivity = new WeakReference<>(null);
    //list of purchase tokens that can be either restored to the profile assigned at AIS or to change clients ID
    List<String> purchaseTokens = new ArrayList<>();
    // map of AIS products by product id
    Map<String, Product> productsByAIS = new HashMap<>();
    //list of queried productIds
    List<String> queriedProductIds = new CopyOnWriteArrayList<>();
    //the purchase token sent to NGL when entitling the user
    private String purchaseToken;
    /**
     * index to point to one purchase token in the list of purchase tokens present
     * in the NGL response (during Restore workflow)
     */
    private int purchaseTokenIndex;
    //number of restore attempts, capped at MAXIMUM_RESTORE_TRIALS
    private int restoreTrialCount;
    final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> workFlowReceivedCallback;
    //list of purchase tokens that need to be restored at AIS
    private List<String> purchaseTokensToBeRestored;
    //current workflow object
    private Workflow currentWorkFlow;
    //response retrieved from NGL for any workflow
    AdobeNGLProfileResult mobileProfile;
    //selected product for payment
    AppStoreProductDetails productDetailsToBePurchased;
    //info of product purchased
    private PurchaseInfo purchaseToBeClaimed;
    /**
     * Receives the product details fetched from the app store
     */
    IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> appStoreProductDetailsFetchedCallback;
    /**
     * Receives the setUpAppStore outcome, either from a new billing connection or as an immediate
     * success when the store is already connected.
     */
    private final IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreSetUpCallback;
    IAdobeGenericCompletionCallback<List<String>> fetchNGLWorkFlowCallback;
    /**
     * Fed by two paths: purchases looked up from restore tokens in onRestoreWorkFlowReceived, and
     * a fresh purchase in onNewPurchaseDoneFromAppStore.
     */
    private final IAdobeGenericCompletionCallback<PurchaseInfo> claimReceiptFromAISCallback;
    /**
     * Receives a purchase token once a claim should be followed by an NGL entitlement: once per
     * new purchase, and once per restored token after the last restore claim.
     */
    private final IAdobeGenericCompletionCallback<String> fetchNGLEntitlementCallback;
    /**
     * Gets the final NGL profile from entitleUser, or the locally built available-profile result
     * from onClaimComplete when NGL is skipped.
     */
    private final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> payWallProcessDoneCallback;
    protected final IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback;
    /**
     * Handed to every AppStoreGateway.getInstance call so that new purchases reported by the store
     * reach this process whichever gateway instance is current.
     */
    private IAdobeGenericCompletionCallback<PurchaseInfo> newPurchaseDoneFromAppStoreCallback;

    /**
     * parameterized constructor
     *
     * @param appStoreSetUpCallback             setup callback
     * @param fetchNGLWorkFlowCallback          fetch NGL work flow callback
     * @param workFlowReceivedCallback          work flow received callback
     * @param newPurchaseDoneFromAppStoreCallback new purchase done callback
     * @param claimReceiptFromAISCallback       claim receipt callback
     * @param fetchNGLEntitlementCallback       fetch NGL entitlement callback
     * @param payWallProcessDoneCallback        payWall process done callback
     * @param errorCallback                     error callback
     */
    PayWallProcess(IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreSetUpCallback,
                   IAdobeGenericCompletionCallback<List<String>> fetchNGLWorkFlowCallback,
                   IAdobeGenericCompletionCallback<AdobeNGLProfileResult> workFlowReceivedCallback,
                   IAdobeGenericCompletionCallback<PurchaseInfo> newPurchaseDoneFromAppStoreCallback,
                   IAdobeGenericCompletionCallback<PurchaseInfo> claimReceiptFromAISCallback,
                   IAdobeGenericCompletionCallback<String> fetchNGLEntitlementCallback,
                   IAdobeGenericCompletionCallback<AdobeNGLProfileResult> payWallProcessDoneCallback,
                   IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {

        // Callbacks are stored before the gateway is created because the gateway is given
        // newPurchaseDoneFromAppStoreCallback and errorCallback straight away.
        this.appStoreSetUpCallback = appStoreSetUpCallback;
        this.fetchNGLWorkFlowCallback = fetchNGLWorkFlowCallback;
        this.workFlowReceivedCallback = workFlowReceivedCallback;
        this.newPurchaseDoneFromAppStoreCallback = newPurchaseDoneFromAppStoreCallback;
        this.claimReceiptFromAISCallback = claimReceiptFromAISCallback;
        this.fetchNGLEntitlementCallback = fetchNGLEntitlementCallback;
        this.payWallProcessDoneCallback = payWallProcessDoneCallback;
        this.errorCallback = errorCallback;

        // A one-element set holding only the app store configured on AdobeCSDKFoundation; every
        // gateway built here uses that same single store.
        EnumSet<PayWallController.AppStoreName> appStoreNames = EnumSet.of(AdobeCSDKFoundation.getAppStoreName());
        /**
         * create an instance of AppStoreGateway and store it in the process
         */
        appStoreGateway = AppStoreGateway.getInstance(appStoreNames, newPurchaseDoneFromAppStoreCallback, errorCallback);

        // Built once; the anonymous callback reads productsByAIS and queriedProductIds through
        // this instance each time it runs, so later replacement of those fields is seen.
        this.appStoreProductDetailsFetchedCallback = getAppStoreProductDetailsFetchedCallback();
    }

    /**
     * Sets up the Billing client at the AppStore unless it is already connected
     *
     * @param errorCallback error callback
     */
    void setUpAppStore(IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {

        // When billing is not connected, the AIS products are dropped along with the old gateway,
        // so a later validation of product details cannot use AIS data until setProductsByAIS runs
        // again.
        if (!isAppStoreReady()) {
            /**
             * Need to create a new instance of AppStoreGateway here with a new appStoreName
             */
            productsByAIS = new HashMap<>();
            // Rebuilt from the configured store so that a store changed on AdobeCSDKFoundation
            // since construction is picked up.
            EnumSet<PayWallController.AppStoreName> appStoreNames = EnumSet.of(AdobeCSDKFoundation.getAppStoreName());
            appStoreGateway = AppStoreGateway.getInstance(appStoreNames, newPurchaseDoneFromAppStoreCallback, this.errorCallback);
            // Connection errors go to the errorCallback passed in here, while the new gateway
            // itself was given this process's errorCallback field.
            appStoreGateway.setUpBillingClientConnection(appStoreNames,
                    appStoreSetUpCallback, errorCallback);
        } else {

            // Already connected: success is reported at once on the caller's thread, without
            // reconnecting and keeping productsByAIS.
            appStoreSetUpCallback.onCompletion(new AppStoreSetUpResult(true,
                    AdobeCSDKFoundation.getAppStoreName()));
        }
    }

    /**
     * Stores the purchase tokens found at the AppStore once set up is done
     */
    void onAppStoreSetUpDone(AppStoreSetUpResult appStoreSetUpResult) {
        // A null list callback means only the purchase tokens and the keychain entry are updated;
        // no active purchase list is delivered.
        setPurchaseTokensFromAppStore(appStoreSetUpResult, null);
    }

    void onPurchaseWorkFlowReceived() {
        // Captures the profile's workflow now so that entitleUser and onWorkFLowCancelled answer
        // this workflow even if mobileProfile is replaced later; it is null when no profile has
        // arrived.
        currentWorkFlow = getWorkFlow();
    }

    final void queryCountryCode(IAdobeGenericCompletionCallback<String> queryCountryCode,
                                IAdobeGenericErrorCallback<AdobeCSDKException> errorHandler) {
        appStoreGateway.queryCountryCode(queryCountryCode, errorHandler);
    }

    /**
     * Returns true only when productId is found with non-null details in the controller's
     * AIS-validated map; every other path returns false, including the one that starts an
     * asynchronous fetch and retries.
     */
    boolean makePaymentFor(Activity payWallActivity, String productId, boolean checkUserEntitlement) {

        // Held weakly so the paywall does not keep the activity alive; handleChangePlan reads it
        // with get() and may get null after the activity is collected.
        WeakReference<Activity> payWallActivity1 = new WeakReference<>(payWallActivity);
        this.payWallActivity = payWallActivity1;
        PayWallController payWallController = PayWallController.getInstance();
        if (payWallController.getAppStoreProductDetailsMapAfterAISValidation().containsKey(productId)) {
            AppStoreProductDetails productDetailsToBePurchased = payWallController.getAppStoreProductDetailsMapAfterAISValidation().get(productId);
            // containsKey alone is not enough because the map may hold a null value; that case
            // falls through to return false with no error.
            if (productDetailsToBePurchased != null) {
                this.productDetailsToBePurchased = productDetailsToBePurchased;
                return true;
            }
        } else {
            // A non-empty map means product details are loaded and the id is simply not among
            // them, so this is reported at once as InvalidProductId.
            if (!payWallController.getAppStoreProductDetailsMapAfterAISValidation().isEmpty()) {
                PayWallException makePaymentException = new PayWallException(PayWallError.InvalidProductId,
                        "makePaymentFor : product id sent by app for payment does not match any product id from AIS", null);
                errorCallback.onError(makePaymentException);
            } else {
                /**
                 * No validated product details yet, so request them and retry the payment
                 * once both AIS and AppStore details are available
                 */
                AdobePayWallHelper.getInstance().requestProductData(null,
                        new IAdobeGenericCompletionCallback<ProductDetailsOnDemand>() {
                            @Override
                            public void onCompletion(ProductDetailsOnDemand productDetailsOnDemand) {
                                // Two sources means both AIS and APP_STORE, per
                                // getAppStoreProductDetailsFetchedCallback; an app-store-only
                                // delivery is ignored here, so the payment is not retried from it.
                                if (productDetailsOnDemand.getProductDetailsSources().size() == 2) {
                                    if (payWallController.getAppStoreProductDetailsMapAfterAISValidation().containsKey(productId)) {
                                        // The id is now in the map, so this call takes the first
                                        // branch and stores productDetailsToBePurchased; its
                                        // boolean result is not used by this callback.
                                        makePaymentFor(payWallActivity, productId, checkUserEntitlement);
                                    } else {
                                        PayWallException makePaymentException = new PayWallException(PayWallError.InvalidProductId,
                                                "makePaymentFor : product id sent by app for payment does not match any product id from AIS", null);
                                        // Failures found asynchronously go to the helper's payment
                                        // error callback rather than to errorCallback, because the
                                        // original caller has already returned.
                                        AdobePayWallHelper.getInstance().getPaymentErrorCallback().onError(makePaymentException);
                                    }
                                }
                            }
                        }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                            @Override
                            public void onError(AdobeCSDKException exception) {
                                AdobePayWallHelper.getInstance().getPaymentErrorCallback().onError(exception);
                            }
                        });
            }
        }
        return false;
    }

    /**
     * Sets the product ids to query, without duplicates
     * @param productIds  products to query
     */
    void setQueriedProductIds(List<String> productIds) {
        // Replaces the CopyOnWriteArrayList with a plain ArrayList; passing through a HashSet
        // drops duplicates and loses order, so ["a","b","a"] becomes two ids in unspecified order.
        queriedProductIds = new ArrayList<>();
        queriedProductIds.addAll(new HashSet<>(productIds));
    }

    void getAppStoreProductPriceDetails(List<String> productIds,
                                        IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> price,
                                        IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        // The caller's errorCallback is registered for product and scope errors at the gateway,
        // while the query itself reports through this process's errorCallback field.
        appStoreGateway.addAppStoreProductErrorListener(errorCallback);
        appStoreGateway.addAppStoreScopeErrorListener(errorCallback);

        // A null list becomes empty, so the store is queried for no ids instead of failing in
        // setQueriedProductIds.
        if (productIds == null) {
            productIds = new CopyOnWriteArrayList<>();
        }
        setQueriedProductIds(productIds);
        // The caller's callback receives the details; appStoreProductDetailsFetchedCallback is not
        // involved on this path.
        fetchProductDetailsFromAppStore(price);
    }

    void onRestoreWorkFlowReceived() {
        // Reset so the claim counting in claimPurchase and entitleUser starts from the first token
        // of this restore.
        purchaseTokenIndex = 0;
        // With no app store purchases there is nothing to restore, so the restore fails before any
        // AIS call.
        if (purchaseTokens.isEmpty()) {
            errorCallback.onError(new AISException(AISErrorCode.PurchaseInfoIsNull,
                    "onRestoreWorkFlowReceived : Manual restore with no purchase?", null));

        } else {
            // Every token NGL asks to restore must be among the app store's tokens; with store
            // tokens [t1, t2], NGL list [t2] proceeds, [t3] gives a mismatch error, and a null
            // list also gives the mismatch error.
            if ((purchaseTokensToBeRestored != null) && (purchaseTokens.containsAll(purchaseTokensToBeRestored))) {
                // Each PurchaseInfo the gateway finds for these tokens is forwarded to the claim
                // callback, which leads on to claimPurchase.
                appStoreGateway.queryProductDetailsFromPurchaseTokens(purchaseTokensToBeRestored, new IAdobeGenericCompletionCallback<PurchaseInfo>() {
                    @Override
                    public void onCompletion(PurchaseInfo result) {
                        claimReceiptFromAISCallback.onCompletion(result);
                    }
                }, errorCallback);
            } else {
                errorCallback.onError(new PayWallException(PayWallError.PurchaseTokenMismatchFromNGLAndAppStore,
                        "onRestoreWorkFlowReceived : purchase token from NGL " +
                                "doesn't match with that from AppStore" , null));
            }
        }
    }

    void onChangeIdWorkFlowReceived(boolean finishedProcess) {
        // Posts only when the change-id flow finished; the cancel path passes false, so nothing is
        // posted then, and nothing is posted before a profile exists.
        if ((mobileProfile != null) && finishedProcess) {
            postPayWallData(mobileProfile);
        }
    }

    /**
     * Fetches the banner workflow from NGL and, for a purchase workflow,
     * changes the plan at the AppStore from the old product to the new one
     *
     * @param activity             activity
     * @param oldProductId         old product id
     * @param newProductId         new product id
     * @param prorationMode        proration mode passed to the AppStore
     */
    void changePlan(final Activity activity,
                    final String oldProductId,
                    final String newProductId, int prorationMode) {

        // Same weak activity handling as makePaymentFor; handleChangePlan reads it later.
        WeakReference<Activity> payWallActivity1 = new WeakReference<>(activity);
        this.payWallActivity = payWallActivity1;
        PayWallController payWallController = PayWallController.getInstance();
        // Both the old and new product must be AIS-validated before NGL is asked, so a plan change
        // never starts for an unknown product.
        if (payWallController.getAppStoreProductDetailsMapAfterAISValidation().containsKey(newProductId) &&
                payWallController.getAppStoreProductDetailsMapAfterAISValidation().containsKey(oldProductId)) {

            AppStoreProductDetails productDetailsToBeUpgraded =
                    payWallController.getAppStoreProductDetailsMapAfterAISValidation().get(newProductId);
            AppStoreProductDetails oldProductDetails =
                    payWallController.getAppStoreProductDetailsMapAfterAISValidation().get(oldProductId);
            if (productDetailsToBeUpgraded != null && oldProductDetails != null) {

                // With NGL skipped, fetchBannerWorkFlow answers at once with a local
                // START_PURCHASE workflow, so the plan change goes straight to the app store.
                fetchBannerWorkFlow(new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                    @Override
                    public void onCompletion(AdobeNGLProfileResult result) {
                        Workflow workFlow = result.getWorkflow();
                        // Stored before dispatch so getWorkFlowName and a later entitleUser see
                        // this profile's workflow.
                        setMobileProfile(result);
                        // Only APP_STORE_WORKFLOW results are acted on; a non-null workflow of
                        // another type is ignored without a callback.
                        if ((workFlow != null) && (workFlow.getWorkflowType() == NGLWorkflowType.APP_STORE_WORKFLOW)) {
                            PayWallRenderer.getInstance().demoNGLWorkFlowResult(getWorkFlowName(), getContext());
                            // isChangePlan true with non-null old id and details routes
                            // START_PURCHASE to handleChangePlan; RESTORE_PURCHASE and CHANGE_ID
                            // are handled as for any workflow.
                            handleWorkFlow(workFlow, false, true, oldProductId,
                                    productDetailsToBeUpgraded, prorationMode);
                        } else if (workFlow == null) {
                            // A profile without a workflow is left to the subclass hook.
                            onNullWorkFlowReceived();
                        }
                    }
                });
            }
        } else {
            // Mirrors makePaymentFor: loaded details without either id is an immediate
            // InvalidProductId error.
            if (!payWallController.getAppStoreProductDetailsMapAfterAISValidation().isEmpty()) {
                PayWallException makePaymentException = new PayWallException(PayWallError.InvalidProductId,
                        "changePlan : product id sent by app for payment does not match any product id from AIS", null);
                errorCallback.onError(makePaymentException);
            } else {
                /**
                 * No validated product details yet, so request them and retry the change plan
                 * once both AIS and AppStore details are available
                 */
                AdobePayWallHelper.getInstance().requestProductData(null,
                        new IAdobeGenericCompletionCallback<ProductDetailsOnDemand>() {
                            @Override
                            public void onCompletion(ProductDetailsOnDemand productDetailsOnDemand) {
                                // Retries only on a delivery carrying both AIS and APP_STORE
                                // sources, and then only if both ids are now validated.
                                if (productDetailsOnDemand.getProductDetailsSources().size() == 2) {
                                    if (payWallController.getAppStoreProductDetailsMapAfterAISValidation().containsKey(newProductId) &&
                                            payWallController.getAppStoreProductDetailsMapAfterAISValidation().containsKey(oldProductId)) {
                                        // Both ids are now in the map, so the retry takes the
                                        // first branch and asks NGL for the banner workflow.
                                        changePlan(activity, oldProductId, newProductId, prorationMode);
                                    } else {
                                        PayWallException makePaymentException = new PayWallException(PayWallError.InvalidProductId,
                                                "changePlan : product id sent by app for payment does not match any product id from AIS", null);
                                        AdobePayWallHelper.getInstance().getPaymentErrorCallback().onError(makePaymentException);
                                    }
                                }
                            }
                        }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                            @Override
                            public void onError(AdobeCSDKException exception) {
                                AdobePayWallHelper.getInstance().getPaymentErrorCallback().onError(exception);
                            }
                        });
            }
        }
    }

    void setPurchaseTokens(List<String> receipts) {
        // Keeps the caller's list itself, not a copy, so later changes to that list are seen by
        // restores and NGL calls.
        purchaseTokens = receipts;
    }

    void setMobileProfile(AdobeNGLProfileResult result) {
        mobileProfile = result;
    }

    void setProductsByAIS(AISProductCatalogResponse productsByAIs) {
        // Cleared in place rather than replaced, so any holder of this map sees the new catalog; a
        // duplicate product id in the list keeps its last entry.
        productsByAIS.clear();
        List<Product> productList = productsByAIs.getProductList();
        for (Product product : productList) {
            productsByAIS.put(product.getProductID(), product);
        }
    }

    void setPurchaseToken(String purchaseToken) {
        // The token entitleUser sends to NGL in the purchase or restore success response.
        this.purchaseToken = purchaseToken;
    }

    void setPurchaseInfo(PurchaseInfo purchaseToBeClaimed) {
        this.purchaseToBeClaimed = purchaseToBeClaimed;
    }

    PurchaseInfo getPurchaseToBeClaimed() {
        return purchaseToBeClaimed;
    }

    String getPackageName() {
        // The application package name from the gateway's context, sent with every AIS claim and
        // NGL profile request.
        return appStoreGateway.getContext().getApplicationInfo().packageName;
    }

    String getWorkFlowName() {
        // Label used by the renderer demo calls when there is no workflow yet;
        // userCancelledAdobeChangeID relies on it never equalling a workflow id name.
        String workFlowName = "APP STORE CALLED";
        if (getWorkFlow() != null) {
            workFlowName = getWorkFlow().getId().name();
        }
        return workFlowName;
    }

    List<String> getProductIds() {
        // A copy of the AIS product ids in unspecified map order, so callers cannot change
        // productsByAIS through it.
        Set<String> productIdSet = productsByAIS.keySet();
        return new ArrayList<>(productIdSet);
    }

    Workflow getWorkFlow() {
        // The workflow always comes from the last stored NGL profile, so it changes whenever
        // setMobileProfile is called.
        if (mobileProfile != null) {
            return mobileProfile.getWorkflow();

        } else {
            return null;
        }
    }

    /**
     * Lets PayWallController keep the AppStore product details
     * validated against the products fetched from AIS
     *
     * @param productsFromAis   products from ais
     * @param appStoreProducts  products at app store
     * @return boolean          true if both inputs were non-empty and the map was prepared
     */
    boolean prepareAppStoreProductDetailsMapAfterAISValidation(
            Map<String, Product> productsFromAis,
            List<AppStoreProductDetails> appStoreProducts) {
        // Both inputs must be non-empty; on false the controller's map is left as it was, so
        // earlier validated details remain in use.
        if ((!productsFromAis.isEmpty()) && (!appStoreProducts.isEmpty())) {
            PayWallController.getInstance().prepareAppStoreProductDetailsMapAfterAISValidation(
                    productsFromAis, appStoreProducts);
            return true;
        } else {
            return false;
        }
    }

    void postPayWallError(AdobeAuthException authException) {
        // Reported as a notification with key "Error" rather than through errorCallback, so
        // listeners of the paywall notification learn of it.
        postData("Error", authException);
    }

    void postPayWallData(final AdobeNGLProfileResult result) {
        // The same profile reaches PayWallData twice when called with mobileProfile, as
        // onChangeIdWorkFlowReceived does.
        postData("PayWallData", new PayWallData(result, mobileProfile));
    }

    private void postData(String key, Object object) {
        // Each notification carries a one-entry map whose key tells listeners whether it is an
        // error or paywall data.
        Map<String, Object> data = new HashMap<>();
        data.put(key, object);
        final AdobeNotification payWallNotification = new AdobeNotification(AdobeInternalNotificationID.AdobePayWallDataNotification, data);
        // Posting through a main-looper Handler makes listeners run on the main thread whatever
        // thread called, and after the current main-thread task ends.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(payWallNotification);
            }
        });
    }

    void claimPurchase() {
        // The restore flag depends on the stored profile's workflow; with no profile the claim is
        // treated as a new purchase.
        boolean isRestore = false;
        if (getWorkFlow() != null) {
            isRestore = getWorkFlow().getId().equals(Workflow.NGLId.RESTORE_PURCHASE);
        }
        // A final copy is needed for use inside the anonymous callback below.
        final boolean finalIsRestore = isRestore;
        if (purchaseToBeClaimed != null) {
            // The claim result is delivered through a Handler on the main looper, so the counting
            // below runs on the main thread.
            AdobeAppStoreIntegrationSession.getSharedSession().claimReceipt(purchaseToBeClaimed,
                    getPackageName(),
                    appStoreGateway.getAppStoreNameForAIS(),
                    isRestore,
                    new IAdobeGenericCompletionCallback<String>() {
                        @Override
                        public void onCompletion(String purchaseToken) {
                            if (finalIsRestore) {
                                // Each successful restore claim counts once; with tokens [t1, t2],
                                // the first claim makes the index 1 and does nothing, the second
                                // makes it 2, resets it, then completes and requests entitlement
                                // for t1 and then t2.
                                purchaseTokenIndex++;
                                if ((purchaseTokensToBeRestored != null) && (purchaseTokenIndex >= purchaseTokensToBeRestored.size())) {
                                    purchaseTokenIndex = 0;
                                    for (String purchaseToken1 : purchaseTokensToBeRestored) {
                                        onClaimComplete();
                                        fetchNGLEntitlementCallback.onCompletion(purchaseToken1);
                                    }

                                } else if (purchaseTokensToBeRestored == null) {
                                    onClaimComplete();
                                    fetchNGLEntitlementCallback.onCompletion(purchaseToken);
                                }
                            } else {
                                // A new purchase only completes the claim here; its NGL
                                // entitlement was already requested in
                                // onNewPurchaseDoneFromAppStore.
                                onClaimComplete();
                            }
                        }
                    }, errorCallback, new Handler(Looper.getMainLooper()));
        } else {
            // A missing purchase is reported as a posted notification, not through errorCallback,
            // and no AIS call is made.
            AdobeAuthException authException = new AdobeAuthException(
                    new PayWallException(PayWallError.PurchaseInfoIsNull,
                            "onPurchaseAvailableForAISClaim : Purchase Info was null" , null));
            postPayWallError(authException);
        }
    }

    void entitleUser() {

        // Without an NGL app id there is nothing to report to NGL; no callback fires on this path.
        if (clientAppDoesNotWantToCallNGL()) {
            return;
        }
        // Read once so the same token is used for the null check and the response.
        String purchaseTokenToBeSent = purchaseToken;
        try {
            // If neither workflow source exists the method returns without a callback.
            if ((getWorkFlow() != null) || (currentWorkFlow != null)) {
                // Both the purchase and its token must be present; they go missing when the flow
                // was left before completion, which is reported as PurchaseInfoIsNull.
                if ((purchaseToBeClaimed != null) && (purchaseTokenToBeSent != null)) {

                    // Prefers the workflow captured by onPurchaseWorkFlowReceived; otherwise falls
                    // back to the profile's workflow and caches it so the START_PURCHASE branch
                    // can use currentWorkFlow.
                    Workflow workFlow = currentWorkFlow;
                    Workflow.NGLId workFlowId;
                    if (workFlow != null) {
                        workFlowId = workFlow.getId();
                    } else {
                        workFlowId = getWorkFlow().getId();
                        workFlow = getWorkFlow();
                        currentWorkFlow = workFlow;
                    }
                    switch (workFlowId) {
                        case START_PURCHASE:
                            /**
                             * This gives the work flow back to NGL . Each work flow id has a different response object
                             */
                            currentWorkFlow.setResponse(NGLWorkflowHelper.getPurchaseSuccessResponse(purchaseTokenToBeSent,
                                    purchaseToBeClaimed.getProductId(), appStoreGateway.getNGLSource()));
                            // Sends the answered workflow with all app store tokens; NGL's next
                            // profile goes straight to payWallProcessDoneCallback.
                            AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                                    getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                                            purchaseTokens, currentWorkFlow, payWallProcessDoneCallback,
                                            errorCallback, appStoreGateway.getAppStoreNameForAIS(), getPackageName(),
                                            new Handler(Looper.getMainLooper()));
                            break;
                        case RESTORE_PURCHASE:
                            /**
                             * Gives the restore response back to NGL and reports completion
                             * once every purchase token to be restored has been processed
                             */
                            getWorkFlow().setResponse(NGLWorkflowHelper.getRestoreSuccessResponse(purchaseTokenToBeSent,
                                    purchaseToBeClaimed.getProductId(), appStoreGateway.getNGLSource()));
                            // Counts NGL replies in the same purchaseTokenIndex that claimPurchase
                            // uses; with two tokens to restore, the first reply makes it 1 and is
                            // held back, the second makes it 2, resets it and reports done.
                            IAdobeGenericCompletionCallback<AdobeNGLProfileResult> tempPayWallProcessDoneCallback =
                                    new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                                        @Override
                                        public void onCompletion(AdobeNGLProfileResult result) {
                                            purchaseTokenIndex++;
                                            if ((purchaseTokensToBeRestored != null) && (purchaseTokenIndex >= purchaseTokensToBeRestored.size())) {
                                                purchaseTokenIndex = 0;
                                                payWallProcessDoneCallback.onCompletion(result);

                                            } else if (purchaseTokensToBeRestored == null) {
                                                payWallProcessDoneCallback.onCompletion(result);
                                            }
                                        }
                                    };
                            // The response written above is sent on the profile's workflow from
                            // getWorkFlow(), paired with the counting callback instead of the done
                            // callback.
                            AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                                    getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                                            purchaseTokens, getWorkFlow(), tempPayWallProcessDoneCallback,
                                            errorCallback, appStoreGateway.getAppStoreNameForAIS(), getPackageName(),
                                            new Handler(Looper.getMainLooper()));
                            break;
                        default:
                            break;
                    }
                    // Cleared after every answer so the next call reads the workflow afresh; this
                    // runs for the default case too.
                    currentWorkFlow = null;
                } else {
                    PayWallException makePaymentException = new PayWallException(PayWallError.PurchaseInfoIsNull,
                            "entitleUser : AdobePayWallHelper's onBackPressed() called before process completion?", null);
                    errorCallback.onError(makePaymentException);
                }
            }
        } catch (AdobeNextGenerationLicensingException exception) {
            // setResponse can throw when building the response; the NGL error code and description
            // are carried into a PayWallException.
            exception.printStackTrace();
            errorCallback.onError(new PayWallException(PayWallError.ErrorFromNGL,
                    exception.getErrorCode(),
                    "entitleUser : error while setting response field in workflow description : " + exception.getDescription(),
                    null, exception));
        }
    }

    void onNewPurchaseDoneFromAppStore() {
        // A missing purchase here means the flow was left before completion, reported as
        // PurchaseInfoIsNull.
        if (purchaseToBeClaimed == null) {
            PayWallException makePaymentException = new PayWallException(PayWallError.PurchaseInfoIsNull,
                    "onNewPurchaseDoneFromAppStore : AdobePayWallHelper's onBackPressed() called before process completion?", null);
            errorCallback.onError(makePaymentException);
        } else {
            // Shows the store's original purchase JSON through the renderer before the claim
            // starts.
            PayWallRenderer.getInstance().demoAppStorePaymentResult(
                    getWorkFlowName(), purchaseToBeClaimed.getPurchaseOriginalJson(), appStoreGateway.getContext());
            // Both callbacks fire in this order on the calling thread: first the AIS claim, then
            // the NGL entitlement for the same token.
            claimReceiptFromAISCallback.onCompletion(purchaseToBeClaimed);
            fetchNGLEntitlementCallback.onCompletion(purchaseToBeClaimed.getPurchaseToken());
        }
    }

    void userCancelledAdobeChangeID() {

        // Acts only while a CHANGE_ID workflow is stored; with no profile the name is the default
        // label, which never matches.
        if (getWorkFlowName().equals(Workflow.NGLId.CHANGE_ID.name())) {
            onWorkFLowCancelled();
        }
    }

    /**
     * Tells NGL that the current workflow was cancelled and handles the workflow it returns
     */
    void onWorkFLowCancelled() {

        //client app does not want NGL to be called
        if (clientAppDoesNotWantToCallNGL()) {
            return;
        }
        try {

            // With neither workflow source there is nothing to cancel and the method returns
            // silently.
            if ((getWorkFlow() != null) || (currentWorkFlow != null)) {
                // Same source choice as entitleUser: the captured workflow first, else the
                // profile's, which is then cached.
                Workflow workFlow = currentWorkFlow;
                Workflow.NGLId workFlowId;
                if (workFlow != null) {
                    workFlowId = workFlow.getId();
                } else {
                    workFlowId = getWorkFlow().getId();
                    workFlow = getWorkFlow();
                    currentWorkFlow = workFlow;
                }
                // Handles NGL's reply to the cancellation and stores it as the new profile;
                // replies with a null or non-APP_STORE workflow are ignored.
                IAdobeGenericCompletionCallback<AdobeNGLProfileResult> tempWorkFlowCallback =
                        new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                            @Override
                            public void onCompletion(AdobeNGLProfileResult result) {
                                Workflow workFlow = result.getWorkflow();
                                setMobileProfile(result);
                                if ((workFlow != null) && (workFlow.getWorkflowType() == NGLWorkflowType.APP_STORE_WORKFLOW)) {
                                    PayWallRenderer.getInstance().demoNGLWorkFlowResult(getWorkFlowName(), getContext());

                                    switch (workFlow.getId()) {
                                        case START_PURCHASE:
                                            // After a cancel, NGL asking for a purchase again
                                            // means the purchase cannot be skipped; the client
                                            // hears this only if it registered a payment error
                                            // callback, and helper callbacks are cleared either
                                            // way.
                                            if (AdobePayWallHelper.getInstance().getPaymentErrorCallback() != null) {
                                                PayWallException exception =
                                                        new PayWallException(
                                                                PayWallError.MandatoryPurchaseCancelled,
                                                                "onWorkFLowCancelled : This purchase cannot be skipped",
                                                                null);
                                                AdobePayWallHelper.getInstance().getPaymentErrorCallback().onError(exception);
                                            }
                                            AdobePayWallHelper.getInstance().clearCallbacks();
                                            break;
                                        case RESTORE_PURCHASE:
                                            // Each restore that comes back after a cancel counts
                                            // one trial; trials 1 and 2 start the restore again,
                                            // trial 3 reports UnableToRestorePurchase.
                                            restoreTrialCount++;
                                            if (restoreTrialCount < MAXIMUM_RESTORE_TRIALS) {
                                                setPurchaseTokensToBeRestored(workFlow.getPurchaseTokenListFromParams());
                                                onRestoreWorkFlowReceived();
                                            } else {
                                                errorCallback.onError(new PayWallException(
                                                        PayWallError.UnableToRestorePurchase, AISErrorCode.ErrorFromAISServer,
                                                        "onWorkFLowCancelled : Reached MAXIMUM_RESTORE_TRIALS" , null));
                                            }
                                            break;
                                        case CHANGE_ID:
                                            // false keeps onChangeIdWorkFlowReceived from posting
                                            // paywall data for a cancelled change of id.
                                            onChangeIdWorkFlowReceived(false);
                                            break;
                                        default:
                                            /**
                                             * Pass an error , since unknown workflow id was received
                                             */
                                            errorCallback.onError(new PayWallException(PayWallError.ErrorFromNGL,
                                                    "onWorkFlowReceived : Unknown workflow ID from NGL : " + workFlow.getId(), null));
                                            break;
                                    } //end inner switch
                                }
                            }
                        };
                switch (workFlowId) {
                    case START_PURCHASE:
                        /**
                         * This gives the work flow back to NGL . Each work flow id has a different response object
                         */
                        currentWorkFlow.setResponse(NGLWorkflowHelper.getPurchaseCancelledResponse(appStoreGateway.getNGLSource()));
                        AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                                getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                                        purchaseTokens, currentWorkFlow, tempWorkFlowCallback,
                                        errorCallback, appStoreGateway.getAppStoreNameForAIS(), getPackageName(),
                                        new Handler(Looper.getMainLooper()));
                        break;
                    case RESTORE_PURCHASE:
                        /**
                         * Gives the cancelled restore back to NGL while retries are left
                         */
                        if (restoreTrialCount < MAXIMUM_RESTORE_TRIALS) {
                            getWorkFlow().setResponse(NGLWorkflowHelper.getRestoreCancelledResponse(appStoreGateway.getNGLSource()));
                            AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                                    getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                                            purchaseTokens, getWorkFlow(), tempWorkFlowCallback,
                                            errorCallback, appStoreGateway.getAppStoreNameForAIS(), getPackageName(),
                                            new Handler(Looper.getMainLooper()));
                        }
                        break;
                    case CHANGE_ID:
                        /**
                         * Gives the cancelled change id back to NGL
                         */
                        getWorkFlow().setResponse(NGLWorkflowHelper.getChangeIDCancelledResponse(appStoreGateway.getNGLSource()));
                        AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                                getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                                        purchaseTokens, getWorkFlow(), tempWorkFlowCallback,
                                        errorCallback, appStoreGateway.getAppStoreNameForAIS(), getPackageName(),
                                        new Handler(Looper.getMainLooper()));
                        break;
                    default:
                        break;
                }
                // Cleared after sending so the next answer reads the workflow afresh from the
                // profile.
                currentWorkFlow = null;
            }
        } catch (AdobeNextGenerationLicensingException exception) {
            exception.printStackTrace();
            // Same wrapping as in entitleUser, so cancel failures carry NGL's error code and
            // description.
            errorCallback.onError(new PayWallException(PayWallError.ErrorFromNGL,
                    exception.getErrorCode(),
                    "onWorkFLowCancelled : error while setting response field in workflow description : "
                            + exception.getDescription(), null, exception));
        }
    }

    private void onClaimComplete() {
        // The renderer is told of a successful claim before any result is reported.
        PayWallRenderer.getInstance().demoAISClaimReceiptResult(getWorkFlowName(), true, appStoreGateway.getContext());
        AdobeLogger.log(Level.DEBUG, TAG, "Claimed new purchase");

        boolean adobePayWallIsUsed = !clientAppDoesNotWantToCallNGL();
        // Without NGL, each completed claim reports a locally built APP_STORE workflow marked
        // available; a restore of two tokens with NGL skipped therefore reports twice.
        if (!adobePayWallIsUsed) {
            /**
             * NGL is bypassed, so report an available profile directly
             */
            AdobePayWallWorkFlowResult payWallFlowResult =
                    new AdobePayWallWorkFlowResult(new Workflow(NGLWorkflowType.APP_STORE_WORKFLOW,
                            null, null, null, null, ""));
            payWallFlowResult.setProfileStatus(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusAvailable);
            payWallProcessDoneCallback.onCompletion(payWallFlowResult);
        } else if ((getWorkFlow() == null) || !getWorkFlow().getId().equals(Workflow.NGLId.RESTORE_PURCHASE)) {
            // With NGL, only non-restore claims hand the profile to the controller now; restore
            // claims wait for entitleUser's counted replies.
            PayWallController.getInstance().passRestoreResultToClientAppAndClearCallbacks(mobileProfile);
        }
    }

    void onDestroy() {
        // Clears purchase, AIS products, profile and retry count and closes the gateway;
        // purchaseTokens, queriedProductIds and currentWorkFlow keep their values.
        purchaseToBeClaimed = null;
        productsByAIS.clear();
        appStoreGateway.onDestroy();
        mobileProfile = null;
        restoreTrialCount = 0;
    }

    /**
     * @param purchaseTokensToBeRestored purchase tokens to be restored list
     */
    void setPurchaseTokensToBeRestored(List<String> purchaseTokensToBeRestored) {
        // Copies the list so later changes by NGL's params list are not seen; null stays null,
        // which onRestoreWorkFlowReceived reports as a token mismatch and claimPurchase treats as
        // a single-token restore.
        if (purchaseTokensToBeRestored != null) {
            this.purchaseTokensToBeRestored = new ArrayList<>();
            this.purchaseTokensToBeRestored.addAll(purchaseTokensToBeRestored);
        } else {
            this.purchaseTokensToBeRestored = null;
        }
    }

    Context getContext() {
        return appStoreGateway.getContext();
    }

    protected void handleWorkFlow(final Workflow workFlow,
                                  boolean reflectAppStoreUI,
                                  boolean isChangePlan,
                                  String oldProductId,
                                  AppStoreProductDetails selectedProductDetails,
                                  int prorationMode) {
        /**
         * Check the workflow ID and what to do accordingly
         */
        switch (workFlow.getId()) {
            case START_PURCHASE:
                // A plan change needs all three inputs; if any is missing the START_PURCHASE
                // workflow becomes a normal purchase.
                if (isChangePlan && (oldProductId != null) && (selectedProductDetails != null)) {
                    handleChangePlan(oldProductId, selectedProductDetails, prorationMode);
                } else {
                    // The subclass starts the store purchase; reflectAppStoreUI is passed through
                    // unchanged.
                    handleStartPurchase(reflectAppStoreUI);
                }
                break;
            case RESTORE_PURCHASE:
                // The tokens NGL names in the workflow params are stored before the restore checks
                // them against the app store tokens.
                setPurchaseTokensToBeRestored(workFlow.getPurchaseTokenListFromParams());
                onRestoreWorkFlowReceived();
                break;
            case CHANGE_ID:
                // true lets the change-id path post paywall data if a profile is stored.
                onChangeIdWorkFlowReceived(true);
                break;
            default:
                /**
                 * Pass an error , since unknown workflow id was received
                 */
                errorCallback.onError(new PayWallException(PayWallError.ErrorFromNGL,
                        "onWorkFlowReceived : Unknown workflow ID from NGL : " + workFlow.getId(), null));
                break;
        } //end inner switch
    }

    private void handleChangePlan(String oldProductId, AppStoreProductDetails selectedProductDetails, int prorationMode) {
        // The activity may be null if it was collected or never set; it is passed on as is.
        appStoreGateway.changePlan(payWallActivity.get(), oldProductId, selectedProductDetails, prorationMode);
    }

    /**
     * Starts a purchase for the selected product; reflectAppStoreUI is the flag given to
     * handleWorkFlow.
     */
    protected abstract void handleStartPurchase(boolean reflectAppStoreUI);

    /**
     * Asks NGL for the workflow that starts the paywall flow.
     */
    abstract void fetchNGLWorkFlow();

    /**
     * Call back when products IDs are fetched
     */
    abstract void onProductIDsFetchedFromAIS();

    /**
     * Called when the banner workflow comes back without a workflow during a plan change.
     */
    abstract void onNullWorkFlowReceived();

    void restorePurchases() {
        // A manual restore starts with a fresh trial count, and reclaim true sends the tokens on
        // to NGL or AIS once billing is connected.
        restoreTrialCount = 0;
        restoreAppStore(EnumSet.of(AdobeCSDKFoundation.getAppStoreName()), getAppStoreRestoredCallback(true, null), errorCallback);
    }

    /**
     * @param appStoreNames                 appStores present
     * @param activeProductDataCallback     active product data call back
     * @param errorCallback1               error call back
     */
    void requestActiveProductsDetail(EnumSet<PayWallController.AppStoreName> appStoreNames,
                                     final IAdobeGenericCompletionCallback<List<PurchaseInfo>> activeProductDataCallback,
                                     IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback1) {

        // reclaim false: after setup only the tokens are stored and the active purchase list is
        // delivered; nothing is restored.
        IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreRestoredCallback =
                getAppStoreRestoredCallback(false, activeProductDataCallback);

        restoreAppStore(appStoreNames, appStoreRestoredCallback, errorCallback1);
    }

    /**
     * @param appStoreNames   app store names
     * @param appStoreRestoredCallback   app store restored callback
     * @param errorCallback1   error callback
     */
    private void restoreAppStore(EnumSet<PayWallController.AppStoreName> appStoreNames,
                                 IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreRestoredCallback,
                                 IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback1) {
        /**
         * Need to create a new instance of AppStoreGateway here with a new appStoreName
         */
        appStoreGateway = AppStoreGateway.getInstance(appStoreNames, newPurchaseDoneFromAppStoreCallback, errorCallback);
        // The gateway is replaced even when billing is already connected, so each restore works on
        // a fresh connection; setup errors go to errorCallback1.
        appStoreGateway.setUpBillingClientConnection(appStoreNames,
                appStoreRestoredCallback, errorCallback1);
    }


    void forceRefreshNGLWorkFlow(final AdobeAccessProfileQueryParams profileQueryParams,
                                 IAdobeGenericCompletionCallback<AdobeNGLProfileResult> callback,
                                 IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        // When NGL is skipped the given callback is never called, so callers must not wait on it
        // in that mode.
        if (clientAppDoesNotWantToCallNGL()) {
            return;
        }

        // Asks NGL for a profile carrying all app store tokens and the given query params, which
        // restorePurchaseTokensAtNGLOrAIS passes as null.
        AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                        purchaseTokens, callback,
                        errorCallback, appStoreGateway.getAppStoreNameForAIS(), getPackageName(), true,
                        profileQueryParams,
                        new Handler(Looper.getMainLooper()));
    }


    /**
     * Check if the app store had set up successfully
     *
     * @return boolean value
     */
    boolean isAppStoreReady() {
        // Readiness is the gateway's billing connection state; setUpAppStore uses it to decide
        // whether to reconnect.
        return appStoreGateway.isBillingServiceConnected();
    }

    /**
     * Get active inactive purchase history list
     *
     * @param productDataCallback product data call back
     */
    void getAppStoreActiveInactivePurchaseHistory(
            final IAdobeGenericCompletionCallback<List<PurchaseInfo>> productDataCallback) {
        // Answers synchronously from what the gateway already holds; no store query is started
        // here.
        productDataCallback.onCompletion(appStoreGateway.getActiveInactivePurchaseInfoList());
    }

    /**
     * @param reclaim                   reclaim value
     * @param activeProductDataCallback active product data call back
     */
    private IAdobeGenericCompletionCallback<AppStoreSetUpResult>
    getAppStoreRestoredCallback(final boolean reclaim,
                                final IAdobeGenericCompletionCallback<List<PurchaseInfo>> activeProductDataCallback) {
        return new IAdobeGenericCompletionCallback<AppStoreSetUpResult>() {
            @Override
            public void onCompletion(AppStoreSetUpResult result) {
                // A failed setup is ignored here without a callback; errors reach only the error
                // callback given to the connection.
                if (result.isSuccess()) {
                    // Tokens must be stored before the restore below, which reads purchaseTokens.
                    setPurchaseTokensFromAppStore(result, activeProductDataCallback);
                    if (reclaim) {
                        restorePurchaseTokensAtNGLOrAIS();
                    }
                }
            }
        };
    }

    /**
     * Restores the AppStore purchase tokens directly at AIS when NGL is not used,
     * otherwise asks NGL for the workflow first
     */
    private void restorePurchaseTokensAtNGLOrAIS() {
        if (clientAppDoesNotWantToCallNGL()) {
            // Without NGL every app store token is restored at AIS.
            List<String> purchaseTokens = this.purchaseTokens;
            restoreAtAISAndByPassNGL(purchaseTokens);
        } else {
            /**
             * fetch NGL work flow and
             * then transmit list of purchase tokens accordingly
             */
            IAdobeGenericCompletionCallback<AdobeNGLProfileResult> finalWorkFlowReceivedCallback =
                    new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                        @Override
                        public void onCompletion(AdobeNGLProfileResult result) {
                            Workflow workFlow = result.getWorkflow();
                            setMobileProfile(result);
                            // Only APP_STORE_WORKFLOW results are dispatched; a non-null workflow
                            // of another type is ignored.
                            if ((workFlow != null) && (workFlow.getWorkflowType() == NGLWorkflowType.APP_STORE_WORKFLOW)) {
                                PayWallRenderer.getInstance().demoNGLWorkFlowResult(getWorkFlowName(), getContext());

                                // A client-started restore that NGL answers with another workflow
                                // gets RestoreNotApplicableToBeCalledByClientApp, yet the switch
                                // below still handles that workflow.
                                if ((PayWallController.getInstance().getClientAppRestoreErrorCallback() != null)
                                        && (!workFlow.getId().equals(Workflow.NGLId.RESTORE_PURCHASE))) {
                                    PayWallController.getInstance().passRestoreErrorToClientAppAndClearCallbacks(
                                            new PayWallException(PayWallError.RestoreNotApplicableToBeCalledByClientApp,
                                                    "onWorkFlowReceived : " + workFlow.getId() + "Restore is not applicable" , null));
                                }
                                switch (workFlow.getId()) {
                                    case START_PURCHASE:
                                        // NGL asks for a purchase, so the existing app store
                                        // tokens are restored at AIS without NGL.
                                        restoreAtAISAndByPassNGL(purchaseTokens);
                                        break;
                                    case RESTORE_PURCHASE:
                                        /**
                                         * AIS restore API
                                         */
                                        setPurchaseTokensToBeRestored(workFlow.getPurchaseTokenListFromParams());
                                        // The tokens NGL names are checked against the store
                                        // tokens and claimed.
                                        onRestoreWorkFlowReceived();
                                        break;
                                    case CHANGE_ID:
                                        // A change of id posts the stored profile as paywall data.
                                        onChangeIdWorkFlowReceived(true);
                                        break;
                                    default:
                                        /**
                                         * Pass an error , since unknown workflow id was received
                                         */
                                        errorCallback.onError(new PayWallException(
                                                PayWallError.ErrorFromNGL,
                                                "onWorkFlowReceived : Unknown workflow ID from NGL : " + workFlow.getId(), null));
                                        break;
                                } //end inner switch
                            } else {
                                // A profile without a workflow also falls back to a restore of all
                                // app store tokens at AIS.
                                if (workFlow == null) {
                                    /**
                                     * No workflow from NGL, restore the purchase tokens at AIS directly
                                     */
                                    restoreAtAISAndByPassNGL(purchaseTokens);
                                }
                            }
                        }
                    };
            // Forces a fresh NGL profile with no query params; the reply goes to the handler built
            // above.
            forceRefreshNGLWorkFlow(null, finalWorkFlowReceivedCallback, errorCallback);
        }
    }

    /**
     * @param result  success result
     * @param activeProductDataCallback  active product data call back
     */
    private void setPurchaseTokensFromAppStore(AppStoreSetUpResult result,
                                               final IAdobeGenericCompletionCallback<List<PurchaseInfo>> activeProductDataCallback) {
        // Receipts come from the gateway's transaction history for the stores named in the setup
        // result.
        List<String> receipts =
                appStoreGateway.fetchTransactionIdsHistory(result.getAppStoreNames(), result).getReceipts();
        // No purchases clears the keychain entry; otherwise it holds the product id of the first
        // purchase in the gateway's list.
        if (receipts.isEmpty()) {
            AdobeAuthKeychain.getSharedKeychain().updateOrAddKey("CurrentPurchasedProductId", null);
        } else {
            List<PurchaseInfo> purchaseInfoList = appStoreGateway.getPurchaseInfoList(result.getAppStoreNames());
            AdobeAuthKeychain.getSharedKeychain().updateOrAddKey("CurrentPurchasedProductId", purchaseInfoList.get(0).getProductId());
        }
        // The active purchase list is delivered before purchaseTokens is updated below.
        if (activeProductDataCallback != null) {
            activeProductDataCallback.onCompletion(appStoreGateway.getPurchaseInfoList(result.getAppStoreNames()));
        }
        // Replaces the token list used by restores and NGL calls with these receipts.
        setPurchaseTokens(receipts);
        PayWallRenderer.getInstance().demoFetchPurchaseHistoryFromAppStore(getWorkFlowName(), purchaseTokens, appStoreGateway.getContext());
    }

    /**
     * @param profileResultCallback  profile result call back
     */
    void fetchBannerWorkFlow(IAdobeGenericCompletionCallback<AdobeNGLProfileResult> profileResultCallback) {
        if (clientAppDoesNotWantToCallNGL()) {
            // With NGL skipped, the caller gets a local START_PURCHASE workflow at once, so
            // purchases and plan changes go straight to the app store.
            profileResultCallback.onCompletion(new AdobePayWallWorkFlowResult
                    (new Workflow(NGLWorkflowType.APP_STORE_WORKFLOW,
                            null, Workflow.NGLId.START_PURCHASE, null, null, "")));
        } else {
            try {
                // Asks NGL for the profile status of the banner workflow; the reply arrives
                // through a Handler on the main looper.
                AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().
                        getNGLProfileStatus(AdobeCSDKFoundation.getNglAppId(),
                                NGLWorkflowHelper.getBannerWorkflow(),
                                true, profileResultCallback,
                                errorCallback, new Handler(Looper.getMainLooper()));
            } catch (AdobeNextGenerationLicensingException exception) {
                // Failures building the request are passed on as the NGL exception itself.
                errorCallback.onError(exception);
            }
        }
    }

    /**
     * Queries the AppStore for details of the queried product ids
     */
    void fetchProductDetailsFromAppStore(final IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> appStoreProductDetailsCompletionCallback) {
        // Logs the wall-clock start in milliseconds so the end of the product query can be timed
        // against it.
        AdobeLogger.log(Level.DEBUG, TAG, "PayWall AppStore Product Details START Time : " + System.currentTimeMillis());
        // Queries the ids last set by setQueriedProductIds; with no call yet this is the empty
        // initial list.
        appStoreGateway.queryProductDetailsFromProductIds(queriedProductIds, appStoreProductDetailsCompletionCallback, errorCallback);

    }

    boolean clientAppDoesNotWantToCallNGL() {
        // NGL is treated as off whenever no NGL app id is configured on AdobeCSDKFoundation.
        return (AdobeCSDKFoundation.getNglAppId() == null);
    }

    Workflow getCurrentWorkFlow() {
        // Null after every entitleUser or onWorkFLowCancelled answer until
        // onPurchaseWorkFlowReceived or those methods set it again.
        return currentWorkFlow;
    }

    /**
     * @param purchaseTokensToBeRestored purchase tokens to be restored list
     */
    private void restoreAtAISAndByPassNGL(final List<String> purchaseTokensToBeRestored) {
        /**
         * AIS restore API
         */
        this.purchaseTokensToBeRestored = new ArrayList<>();
        // Copies the tokens so the list is never null here; when given purchaseTokens itself, the
        // containsAll check in onRestoreWorkFlowReceived passes, and an empty list fails as a
        // restore with no purchase.
        this.purchaseTokensToBeRestored.addAll(purchaseTokensToBeRestored);
        // Reuses the NGL restore path, so claims and counting behave as for an NGL-requested
        // restore.
        onRestoreWorkFlowReceived();
    }

    /**
     * Builds the callback that passes the fetched AppStore product details,
     * joined with the AIS products when validated, to the product details callback
     */
    private IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> getAppStoreProductDetailsFetchedCallback() {

        // The returned callback always works on the live productsByAIS and queriedProductIds
        // fields, not on values captured now.
        return new IAdobeGenericCompletionCallback<List<AppStoreProductDetails>>() {
            @Override
            public void onCompletion(List<AppStoreProductDetails> productDetailsList) {
                // Validation runs only for a non-null app store list and gets a copy of
                // productsByAIS. It returns false unless both inputs are non-empty.
                boolean appStoreProductDetailsMapAfterAISValidationSet = (productDetailsList != null) &&
                        prepareAppStoreProductDetailsMapAfterAISValidation
                                (new HashMap<>(productsByAIS), productDetailsList);

                // A null or empty store list delivers nothing, so a registered product details
                // callback is not called for it.
                if ((productDetailsList != null) && !productDetailsList.isEmpty()) {
                    // Indexes the store results by product id; a repeated id keeps its last entry.
                    Map<String, AppStoreProductDetails> appStoreProductMap = new HashMap<>();
                    for (AppStoreProductDetails productDetails : productDetailsList) {
                        appStoreProductMap.put(productDetails.getProductId(), productDetails);
                    }
                    // Without a registered helper callback the fetched details are dropped here,
                    // though the validated map may already have been updated above.
                    if (AdobePayWallHelper.getInstance().getProductDetailsCallback() != null) {
                        IAdobeGenericCompletionCallback<ProductDetailsOnDemand> productDetailsCallback = AdobePayWallHelper.getInstance().getProductDetailsCallback();

                        Map<String, ProductPriceDetails> productMap = new HashMap<>();
                        // Walks the queried ids so only products both queried and returned are
                        // included.
                        for (String productId : queriedProductIds) {
                            if (appStoreProductMap.get(productId) != null) {
                                AppStoreProductDetails appStoreProductDetails = appStoreProductMap.get(productId);
                                Product aisProduct = null;
                                // The AIS product is attached only when validation succeeded, and
                                // may still be null when AIS has no entry for that id.
                                if (appStoreProductDetailsMapAfterAISValidationSet) {
                                    aisProduct = productsByAIS.get(productId);
                                }
                                productMap.put(productId, new ProductPriceDetails(appStoreProductDetails, aisProduct));
                            }
                        }
                        /**
                         * Edge case when none of the queried product ids was returned
                         */
                        if (productMap.isEmpty()) {
                            // When no queried id came back, every returned product is used
                            // instead; queried ["x"] with store results ["y"] yields a map holding
                            // only "y".
                            for (AppStoreProductDetails appProductDetail : productDetailsList) {
                                String productId = appProductDetail.getProductId();
                                AppStoreProductDetails appStoreProductDetails = appStoreProductMap.get(productId);
                                Product aisProductDetail = null;
                                if (appStoreProductDetailsMapAfterAISValidationSet) {
                                    aisProductDetail = productsByAIS.get(productId);
                                }
                                productMap.put(productId, new ProductPriceDetails(appStoreProductDetails, aisProductDetail));
                            }
                        }
                        EnumSet<AdobePayWallHelper.ProductDetailsSource> productDetailsSources;
                        //AIS is a source only when the AIS validation succeeded
                        if (appStoreProductDetailsMapAfterAISValidationSet) {
                            // AIS counts as a source only after validation; makePaymentFor and
                            // changePlan retry only on this two-source result.
                            productDetailsSources = EnumSet.of(AdobePayWallHelper.ProductDetailsSource.AIS, AdobePayWallHelper.ProductDetailsSource.APP_STORE);
                        } else {
                            productDetailsSources = EnumSet.of(AdobePayWallHelper.ProductDetailsSource.APP_STORE);
                        }
                        // The third argument is always an empty list of ids.
                        productDetailsCallback.onCompletion(new ProductDetailsOnDemand(productDetailsSources, productMap, Collections.<String>emptyList()));
                        /**
                         * Clear call backs once AIS validated details were delivered
                         */
                        if (appStoreProductDetailsMapAfterAISValidationSet) {
                            // Callbacks are cleared only after AIS-validated details, so an
                            // app-store-only delivery keeps them registered for a later validated
                            // one.
                            AdobePayWallHelper.getInstance().setProductDetailsCallback(null);
                            AdobePayWallHelper.getInstance().setPayWallSetUpErrorCallback(null);
                        }
                    }
                }
            }
        };
    }

    ProductPriceDetails getProductPriceDetailsIfPresent(String productId) {
        // Store details come from the controller's AIS-validated map, AIS data from this process's
        // catalog.
        AppStoreProductDetails appStoreProductDetails =
                PayWallController.getInstance().getAppStoreProductDetailsMapAfterAISValidation().get(productId);
        Product aisProduct = productsByAIS.get(productId);
        // When neither source knows the id, AppStoreProductDetails are built holding only the
        // product id, with the other builder arguments null or -1.0.
        if ((appStoreProductDetails == null) && (aisProduct == null)) {
            appStoreProductDetails =
                    AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(null,
                            productId, null, null, null, -1.0, null,
                            null, null, null, null).build();
        }
        // Always returns a ProductPriceDetails; when only one source knows the id, the other side
        // is null.
        return new ProductPriceDetails(appStoreProductDetails, aisProduct);
    }

}
