/*
 * Runs the paywall flow for the case where licensing decides when the paywall appears. It extends
 * PayWallProcess and overrides its workflow steps. After app store setup, the current purchase
 * tokens are handed to fetchNGLWorkFlowCallback. fetchNGLWorkFlow asks the licensing manager for a
 * profile with a workflow and delivers the result on the main thread. A purchase workflow either
 * notifies the registered NGL listener or loads AIS catalogs, queries their app store details and
 * posts paywall data. After a payment starts successfully, the workflow is force-refreshed and an
 * app store workflow is handled again.
 */
package com.adobe.creativesdk.foundation.paywall;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNextGenerationLicensingManager;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.ais.AdobeAppStoreIntegrationSession;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreSetUpResult;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.renderer.PayWallRenderer;

import java.util.HashMap;
import java.util.List;

/**
 * Implementation when pay wall visibility managed by NGL usually refreshProfile or NGL launched triggers by backend
 * are handled by this class.
 */
class NGLTriggeredPayWallProcess extends PayWallProcess {


    /**
     * Forwards all eight callbacks unchanged to PayWallProcess.
     */
    NGLTriggeredPayWallProcess(IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreSetUpResultCallback,
                               IAdobeGenericCompletionCallback<List<String>> fetchNGLWorkFlowCallback,
                               IAdobeGenericCompletionCallback<AdobeNGLProfileResult> workFlowReceivedCallback,
                               IAdobeGenericCompletionCallback<PurchaseInfo> activeInActivePurchaseCallBack,
                               IAdobeGenericCompletionCallback<PurchaseInfo> reSubscribeTryAgainCallBack,
                               IAdobeGenericCompletionCallback<String> countryCodeCallBack,
                               IAdobeGenericCompletionCallback<AdobeNGLProfileResult> userClaimedToDifferentUserCallback,
                               IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {

        super(appStoreSetUpResultCallback,
                fetchNGLWorkFlowCallback,
                workFlowReceivedCallback,
                activeInActivePurchaseCallBack,
                reSubscribeTryAgainCallBack,
                countryCodeCallBack,
                userClaimedToDifferentUserCallback,
                errorCallback);
    }

    /**
     * Supplies no-op callbacks for the workflow-fetch, workflow-received, re-subscribe,
     * country-code and user-claimed slots. Results delivered to those slots are dropped, and only
     * setup, purchase history and errors reach the caller.
     */
    NGLTriggeredPayWallProcess(IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreSetUpResultCallback,
                               IAdobeGenericCompletionCallback<PurchaseInfo> activeInActivePurchaseCallBack,
                               IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {

        super(appStoreSetUpResultCallback,
                new IAdobeGenericCompletionCallback<List<String>>() {
                    @Override
                    public void onCompletion(List<String> strings) {
                        // Do nothing. Following APIs are not required when AIS product not required.
                    }
                },
                new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                    @Override
                    public void onCompletion(AdobeNGLProfileResult adobeNGLProfileResult) {
                        // Do nothing. Following APIs are not required when AIS product not required.
                    }
                },
                activeInActivePurchaseCallBack,
                new IAdobeGenericCompletionCallback<PurchaseInfo>() {
                    @Override
                    public void onCompletion(PurchaseInfo purchaseInfo) {
                        // Do nothing. Following APIs are not required when AIS product not required.
                    }
                },
                new IAdobeGenericCompletionCallback<String>() {
                    @Override
                    public void onCompletion(String s) {
                        // Do nothing. Following APIs are not required when AIS product not required.
                    }
                },
                new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                    @Override
                    public void onCompletion(AdobeNGLProfileResult adobeNGLProfileResult) {
                        // Do nothing. Following APIs are not required when AIS product not required.
                    }
                },
                errorCallback);
    }

    @Override
    void onAppStoreSetUpDone(AppStoreSetUpResult result) {
        // The base setup handling runs first. Then the current purchaseTokens go to
        // fetchNGLWorkFlowCallback, which does nothing when the short constructor was used.
        super.onAppStoreSetUpDone(result);
        fetchNGLWorkFlowCallback.onCompletion(purchaseTokens);
    }

    @Override
    void fetchNGLWorkFlow() {
        // The profile result goes to workFlowReceivedCallback and failures go to errorCallback.
        // Both are posted through a Handler on the main looper.
        AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager()
                .getNGLProfileWithWorkflow(AdobeCSDKFoundation.getNglAppId(),
                        purchaseTokens,
                        workFlowReceivedCallback,
                        errorCallback,
                        appStoreGateway.getAppStoreNameForAIS(),
                        getPackageName(),
                        false,
                        new Handler(Looper.getMainLooper()));
    }

    @Override
    void onNullWorkFlowReceived() {
        // With no workflow, paywall data is posted straight from the current mobileProfile without
        // fetching any products.
        postPayWallData(mobileProfile);
    }

    @Override
    void onPurchaseWorkFlowReceived() {
        super.onPurchaseWorkFlowReceived();

        // A registered listener takes over. In that case the AIS catalog is not requested and no
        // paywall data is posted from here.
        if (AdobePayWallHelper.getInstance().getNGLTriggeredPayWallListener() != null) {
            AdobePayWallHelper.getInstance().getNGLTriggeredPayWallListener().nglTriggeredPayWall();
        } else {
            // Requests catalogs for this package, this store's AIS name and the configured offer
            // group. The response is stored in productsByAIS before product lookup continues.
            AdobeAppStoreIntegrationSession.getSharedSession().getProductCatalogs(
                    getPackageName(),
                    appStoreGateway.getAppStoreNameForAIS(),
                    AdobeCSDKFoundation.getPaywallOfferGroupId(),
                    (response) -> {
                        setProductsByAIS(response);
                        onProductIDsFetchedFromAIS();
                    },
                    errorCallback,
                    new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    void onProductIDsFetchedFromAIS() {

        // If AIS returned no products, nothing further happens: no paywall data is posted and no
        // error is reported.
        if (!productsByAIS.isEmpty()) {
            appStoreGateway.queryProductDetailsFromProductIds(getProductIds(),
                    new IAdobeGenericCompletionCallback<List<AppStoreProductDetails>>() {
                        @Override
                        public void onCompletion(List<AppStoreProductDetails> appStoreProductDetailsList) {

                            // A null or empty list from the app store is likewise dropped without
                            // posting data or reporting an error.
                            if (appStoreProductDetailsList != null && !appStoreProductDetailsList.isEmpty()) {
                                //Modify the hashmap to include only Adobe's product
                                prepareAppStoreProductDetailsMapAfterAISValidation(new HashMap<>(productsByAIS), appStoreProductDetailsList);
                                postPayWallData(mobileProfile);
                            }

                        }
                    }, errorCallback);

        }
    }

    @Override
    boolean makePaymentFor(Activity payWallActivity, String productId, boolean isPayWallTriggeredByUser) {

        // The workflow refresh is only requested when the base class reports that the payment
        // started. Otherwise false is returned and nothing else is done.
        boolean makePaymentSuccessful = super.makePaymentFor(payWallActivity, productId, isPayWallTriggeredByUser);
        if (makePaymentSuccessful){
            forceRefreshNGLWorkFlow(null, new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
                @Override
                public void onCompletion(AdobeNGLProfileResult adobeNGLProfileResult) {
                    // The result is dereferenced without a check, so the refresh must deliver a
                    // non-null AdobeNGLProfileResult.
                    Workflow workflow = adobeNGLProfileResult.getWorkflow();
                    setMobileProfile(adobeNGLProfileResult);
                    // Only an app store workflow is shown in the renderer and handled again. A
                    // null workflow posts paywall data, and any other workflow type is ignored.
                    if (workflow!=null && workflow.getWorkflowType() ==NGLWorkflowType.APP_STORE_WORKFLOW) {

                        PayWallRenderer.getInstance().demoNGLWorkFlowResult(getWorkFlowName(), getContext());
                        handleWorkFlow(workflow, false, false, null, null, -1);

                    } else if(workflow==null){
                        onNullWorkFlowReceived();
                    }
                }
            }, errorCallback);

            // Returns true as soon as the refresh is requested, before its result arrives.
            return true;
        }
        return false;
    }

    @Override
    protected void handleStartPurchase(boolean isPayWallTriggeredByUser) {
        // Does nothing when no product has been selected for purchase. Otherwise it starts the
        // store purchase on the activity held in payWallActivity.
        if(productDetailsToBePurchased != null) {
            appStoreGateway.makePaymentFor(payWallActivity.get(),
                                           productDetailsToBePurchased);
        }
    }
}
