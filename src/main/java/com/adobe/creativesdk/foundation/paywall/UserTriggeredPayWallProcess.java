/*
 * Runs a paywall purchase that the user starts. After the base app-store setup, a signed-in user's
 * product catalog is loaded from AIS, and matching app-store details are fetched. Combined prices
 * are reported to any product-details callback registered on AdobePayWallHelper. A purchase
 * request first fetches a banner workflow, and only an app-store workflow moves on toward payment;
 * handleStartPurchase either checks ownership first or pays at once. The AIS products, queried
 * ids, mobile profile and callbacks are inherited from PayWallProcess and shared by these
 * asynchronous steps.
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
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.ais.AdobeAppStoreIntegrationSession;
import com.adobe.creativesdk.foundation.paywall.ais.dao.AISProductCatalogResponse;
import com.adobe.creativesdk.foundation.paywall.ais.dao.Product;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreSetUpResult;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallError;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallException;
import com.adobe.creativesdk.foundation.paywall.renderer.PayWallRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class UserTriggeredPayWallProcess extends  PayWallProcess {
    /**
     * Here we do not call NGL SDK method forceRefreshNGLWorkFlow() in this case instead we simply provide
     * WorkFlowReceivedCallback with workFlow Type APP_STORE so that it governs user to starting
     * purchase process ie fetching product details and proceeding to pay for corresponding product on appstore
     */
    @Override
    void fetchNGLWorkFlow() {
        // When the client app opts out of NGL, no server round trip is made; a start-purchase
        // workflow is built locally and delivered straight to the workflow callback.
        if (clientAppDoesNotWantToCallNGL()) {
            // The workflow type is APP_STORE_WORKFLOW and the id is START_PURCHASE, so whoever
            // handles the result moves into fetching product details and paying.
            Workflow workflow = new Workflow(NGLWorkflowType.APP_STORE_WORKFLOW,
                    null, Workflow.NGLId.START_PURCHASE, null, null, "");
            AdobePayWallWorkFlowResult workFlowResult = new AdobePayWallWorkFlowResult(workflow);
            workFlowReceivedCallback.onCompletion(workFlowResult);
        } else {
            // Otherwise the workflow comes from a forced NGL refresh, and its result and errors go
            // to the same callbacks used by the local path.
            forceRefreshNGLWorkFlow(null, workFlowReceivedCallback, errorCallback);
        }
    }

    UserTriggeredPayWallProcess(IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreCompletionCallback,
                                IAdobeGenericCompletionCallback<List<String>> productIdsCompletionCallback,
                                IAdobeGenericCompletionCallback<AdobeNGLProfileResult> nglProfileCompletionCallback,
                                IAdobeGenericCompletionCallback<PurchaseInfo> purchaseInfoCompletionCallback,
                                IAdobeGenericCompletionCallback<PurchaseInfo> appStoreProductDetailsFetchedCallback,
                                IAdobeGenericCompletionCallback<String> workFlowReceivedCallback,
                                IAdobeGenericCompletionCallback<AdobeNGLProfileResult> bannerWorkFlowReceivedCallback,
                                IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback
    ) {
        // Every callback is handed to PayWallProcess unchanged; this subclass keeps no callback
        // fields of its own.
        super(appStoreCompletionCallback, productIdsCompletionCallback, nglProfileCompletionCallback,
        purchaseInfoCompletionCallback, appStoreProductDetailsFetchedCallback,
        workFlowReceivedCallback, bannerWorkFlowReceivedCallback, errorCallback);
    }

    @Override
    void setUpAppStore(IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        super.setUpAppStore(errorCallback);
        // The AIS catalog request is made only for a signed-in user; if no one is signed in, only
        // the base setup runs and no AIS products are loaded here.
        if (AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
            // Catalog errors go to the inherited errorCallback field, not to the method parameter
            // of the same name. The response is delivered through a Handler on the main looper.
            AdobeAppStoreIntegrationSession.getSharedSession()
                    .getProductCatalogs(getPackageName(), appStoreGateway.getAppStoreNameForAIS(),
                            AdobeCSDKFoundation.getPaywallOfferGroupId(),
                            new IAdobeGenericCompletionCallback<AISProductCatalogResponse>() {
                                @Override
                                public void onCompletion(final AISProductCatalogResponse aisProductCatalogResponse) {
                                    setProductsByAIS(aisProductCatalogResponse);
                                    // If the caller asked for no specific ids, every product id in
                                    // the AIS catalog becomes the queried list. For example, a
                                    // catalog with keys a and b yields queried ids [a, b].
                                    if (queriedProductIds == null || queriedProductIds.isEmpty()) {
                                        setQueriedProductIds(new CopyOnWriteArrayList<String>(productsByAIS.keySet()));
                                    }
                                    // Fetching app-store details comes after the AIS map and
                                    // queried ids are set, because that step reads both.
                                    onProductIDsFetchedFromAIS();
                                }
                            }, this.errorCallback,
                            new Handler(Looper.getMainLooper()));
        }
    }

    @Override
     void onAppStoreSetUpDone(AppStoreSetUpResult result) {
         super.onAppStoreSetUpDone(result);
                // Once the base app-store setup is done, app-store details are fetched and passed
                // directly to the client's details-fetched callback.
                fetchProductDetailsFromAppStore(
                appStoreProductDetailsFetchedCallback);
    }
    @Override
    void onNullWorkFlowReceived() {
        // Nothing to be done here
    }
    @Override
    void onPurchaseWorkFlowReceived() {
        super.onPurchaseWorkFlowReceived();
        // Payment is started only if a product to buy has already been chosen; otherwise this is a
        // no-op after the base handling.
        if (productDetailsToBePurchased != null) {
            appStoreGateway.makePaymentFor(payWallActivity.get(),productDetailsToBePurchased);
        }
    }

    @Override
    void onProductIDsFetchedFromAIS() {
        fetchProductDetailsFromAppStore(new IAdobeGenericCompletionCallback<List<AppStoreProductDetails>>() {
            @Override
            public void onCompletion(List<AppStoreProductDetails> purchaseInfo) {
                // The raw app-store list reaches the client callback before any AIS matching is
                // done.
                appStoreProductDetailsFetchedCallback.onCompletion(purchaseInfo);
                Map<String,Product> clonedAISMap = (Map<String,Product>)productsByAIS;
                // A copy of the AIS map is validated against the app-store list, so validation
                // cannot alter productsByAIS. The boolean result tells whether validated app-store
                // details are available.
                Map<String, Product> clonedAISMapForClientAppCallback = new HashMap<String,Product>(clonedAISMap);
                boolean fetchedProductDetailsFromAppStore = prepareAppStoreProductDetailsMapAfterAISValidation(
                        clonedAISMapForClientAppCallback, purchaseInfo);
                // Without a registered product-details callback, the validated map is still
                // prepared, but nothing further is reported.
                if (AdobePayWallHelper.getInstance().getProductDetailsCallback() != null) {

                    List<String> invalidProductIdsByAIS = new ArrayList<>();
                    Map <String,ProductPriceDetails> productPriceDetailsMap = new HashMap<>();
                    // Each queried id is sorted by AIS membership. For example, queried ids [a, b,
                    // c] with AIS holding a and b give price details for a and b, and the invalid
                    // list [c].
                    for (String productId : queriedProductIds){
                        if(!productsByAIS.containsKey(productId)){
                            invalidProductIdsByAIS.add(productId);
                        }else{
                            AppStoreProductDetails appStoreProductDetails = null;
                            // When the app-store fetch did not succeed, the entry carries only the
                            // AIS product, and its app-store part stays null.
                            if(fetchedProductDetailsFromAppStore){
                                appStoreProductDetails = PayWallController.getInstance()
                                        .getAppStoreProductDetailsMapAfterAISValidation().get(productId);
                            }
                            Product product = productsByAIS.get(productId);
                            productPriceDetailsMap.put(productId,
                                    new ProductPriceDetails(appStoreProductDetails,product));
                        }
                    }

                    // If any id is unknown to AIS, the valid details are still delivered first. An
                    // InvalidProductId error then follows on the setup error callback, and both
                    // callbacks are cleared, so later fetches report nothing.
                    if(!invalidProductIdsByAIS.isEmpty()){
                        // invoke callback success for valid productsFetchedFromAppStore and error for
                        // invalidProductids
                        AdobePayWallHelper.getInstance().getProductDetailsCallback().onCompletion(
                                new ProductDetailsOnDemand(fetchedProductDetailsFromAppStore ?
                                      EnumSet.of(AdobePayWallHelper.ProductDetailsSource.AIS,
                                        AdobePayWallHelper.ProductDetailsSource.APP_STORE) : EnumSet.of(
                                        AdobePayWallHelper.ProductDetailsSource.AIS),
                                        productPriceDetailsMap,invalidProductIdsByAIS));
                        AdobePayWallHelper.getInstance().getPayWallSetUpErrorCallback().onError(
                                new PayWallException(PayWallError.InvalidProductId,
                                        "onProductIDsFetchedFromAIS : Invalid productId",
                                        null));
                        AdobePayWallHelper.getInstance()
                                .setProductDetailsCallback(null);
                        AdobePayWallHelper.getInstance().setPayWallSetUpErrorCallback(null);
                    }else{
                      // no invalid productIds here
                      AdobePayWallHelper.getInstance().getProductDetailsCallback().onCompletion(
                      new ProductDetailsOnDemand(fetchedProductDetailsFromAppStore ?
                      EnumSet.of(AdobePayWallHelper.ProductDetailsSource.AIS,
                              AdobePayWallHelper.ProductDetailsSource.APP_STORE) : EnumSet.of(
                              AdobePayWallHelper.ProductDetailsSource.AIS),
                              productPriceDetailsMap, Collections.<String>emptyList()));
                    }

                    // Both callbacks are dropped once app-store details were included, so each
                    // registration receives one complete answer.
                    if(fetchedProductDetailsFromAppStore){
                        AdobePayWallHelper.getInstance()
                                .setProductDetailsCallback(null);
                        AdobePayWallHelper.getInstance().setPayWallSetUpErrorCallback(null);
                    }
                    // otherwise productDetailsCallback and error callback are kept, they are still required to fetch ProductDetails from Appstore as well wrt AIS
                }

            }
        });
    }
    @Override
    boolean makePaymentFor(Activity activity, String productID, boolean fetchProfileBeforePurchase) {
        // If the base checks reject the purchase, no workflow is fetched and false is returned.
        if(!super.makePaymentFor(activity, productID, fetchProfileBeforePurchase)){
            return false;
        }
        // The banner workflow arrives asynchronously, so the true returned below means only that
        // the request was accepted, not that payment happened.
        fetchBannerWorkFlow(new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
            @Override
            public void onCompletion(AdobeNGLProfileResult adobeNGLProfileResult) {
                Workflow workflow = adobeNGLProfileResult.getWorkflow();
                setMobileProfile(adobeNGLProfileResult);
                // Only an app-store workflow leads toward purchase; a workflow of any other type
                // is ignored, and a null one goes to onNullWorkFlowReceived, which does nothing in
                // this class.
                if (workflow != null && workflow.getWorkflowType() == NGLWorkflowType.APP_STORE_WORKFLOW) {
                    PayWallRenderer.getInstance().demoNGLWorkFlowResult(getWorkFlowName(),
                            getContext());
                    handleWorkFlow(workflow,fetchProfileBeforePurchase,false,null,null,
                            -1);
                } else if (workflow == null) {
                    onNullWorkFlowReceived();
                }
            }
        });
        return true;
    }

    @Override
    protected void handleStartPurchase(boolean fetchProfileBeforePurchase) {
        // When fetchProfileBeforePurchase is set, ownership is checked against the stored mobile
        // profile before paying; otherwise the purchase path runs directly.
        if(fetchProfileBeforePurchase){
            makePurchaseIfItemNotOwned();
        }else {
            onPurchaseWorkFlowReceived();
        }
    }

    private void makePurchaseIfItemNotOwned() {
        // With no mobile profile stored, neither payment nor an error happens.
        if (mobileProfile != null ) {
            // The purchase goes ahead when NGL is skipped, when the profile status is not
            // Available, or when no purchase tokens are held.
            if(clientAppDoesNotWantToCallNGL()
            || !mobileProfile.getProfileStatus().equals(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusAvailable)
            || purchaseTokens.isEmpty()) {
                onPurchaseWorkFlowReceived();
            }else{
                if (mobileProfile.getProfileStatus().equals(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusAvailable)) {
                    // An Available profile together with existing purchase tokens is treated as an
                    // entitlement already owned, and it is reported as ItemAlreadyOwned instead of
                    // starting a new purchase.
                    errorCallback.onError(new PayWallException(PayWallError.ItemAlreadyOwned, "onNullWorkFlowReceived : User already entitled", null));
                }
            }
        }
    }

}
