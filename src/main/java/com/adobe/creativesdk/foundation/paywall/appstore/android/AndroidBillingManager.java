/*
 * Adapts Google Play Billing to the paywall's store-neutral BillingManager: it queries
 * subscription details, current purchases and purchase history, launches purchase and plan-change
 * flows, and reports results to the inherited listeners. Each store request is wrapped in a
 * Runnable handed to executeServiceRequest, and startConnection queues those runnables until the
 * one BillingClient finishes setup. Billing callbacks are re-posted to the main looper before
 * listeners are called. The skuDetailsToBePurchased field links a launched flow to the later
 * onPurchasesUpdated callback. When automation testing is on, most methods skip the BillingClient
 * and answer from the AdobePayWallAutomationTestCase data instead.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.paywall.AdobePayWallHelper;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.adobe.creativesdk.foundation.paywall.PaywallConfig;
import com.adobe.creativesdk.foundation.paywall.appstore.AdobePayWallAutomationTestCase;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreCountryCodeListener;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreObjectConverter;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetailsResponseListener;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchase;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchaseHistoryResponseListener;
import com.adobe.creativesdk.foundation.paywall.appstore.BillingManager;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreError;
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Also acts as the PurchasesUpdatedListener of the BillingClient it builds, so purchase-flow
 * outcomes arrive in onPurchasesUpdated.
 */
public class AndroidBillingManager extends BillingManager implements PurchasesUpdatedListener{

    /**
     * Created by buildBillingClient and set to null by destroy only when it was ready; it stays
     * null in automation mode.
     */
    private BillingClient billingClient;

    /**
     * SKU of the flow most recently launched; read by onPurchasesUpdated and handlePurchaseSuccess
     * to name the product and to build product details for each returned purchase.
     */
    private SkuDetails skuDetailsToBePurchased;

    /**
     * Extra attempts after the first failing query: with 3, a query whose result stays retryable
     * runs at most four times (retryCount 3, 2, 1, then 0 stops).
     */
    private static final int PLAYSTORE_MAX_RETRIES = 3;

    /**
     * Requests waiting for the connection to finish; concurrent because callers may add while the
     * main-thread setup callback drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> runnables = new ConcurrentLinkedQueue<>();

    private final AppStoreObjectConverter<SkuDetails, Purchase> appStoreObjectConverter;

    public AndroidBillingManager(BillingUpdatesListener billingUpdateListener, PayWallController.AppStoreName appStoreName,
                                 AppStoreObjectConverter<SkuDetails, Purchase> appStoreObjectConverter) {
        super(billingUpdateListener);
        // appStoreName, appStoreNameForAis and nglSource are inherited fields; the last two label
        // this store as Android to the inherited code.
        this.appStoreName = appStoreName;
        this.appStoreObjectConverter = appStoreObjectConverter;

        appStoreNameForAis = "ANDROID";
        nglSource = "ANDROID_APP_STORE";
    }

    /**
     * In automation mode it reports a client as present, so inherited checks go on even though no
     * BillingClient was built.
     */
    @Override
    protected boolean isBillingClientNull() {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            return false;
        } else {
            return (billingClient == null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Paired with the START log written just before launchBillingFlow, so the two timestamps
        // give the duration of the purchase flow.
        AdobeLogger.log(Level.DEBUG, TAG, "PayWall Google's launchBillingFlow END Time: " + System.currentTimeMillis());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            handlePurchaseSuccess(purchases);
        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onCancelled, null,
                    skuDetailsToBePurchased != null ? skuDetailsToBePurchased.getSku() : "unknown", null, billingResult.getResponseCode());
            billingUpdateListener.onPurchaseCancelled();
        }else{
            notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onError, null,
                    skuDetailsToBePurchased != null ? skuDetailsToBePurchased.getSku() : "unknown", null, billingResult.getResponseCode());
            billingUpdateListener.onPurchaseError(billingResult.getResponseCode(), skuDetailsToBePurchased != null ? skuDetailsToBePurchased.getSku() : "UNKNOWN");
        }
    }

    @Override
    protected void updatePurchaseHistory(IAdobeGenericCompletionCallback<Boolean> onQueryPurchaseCompleteCallback) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
            // Test-case purchases are converted as subscriptions and the completion fires
            // synchronously, not posted to the main looper.
            updatePurchaseList(appStoreObjectConverter.toAppStorePurchaseList(payWallAutomationTestCase.getPurchasesListForAndroid(),
                    BillingClient.SkuType.SUBS));
            onQueryPurchaseCompleteCallback.onCompletion(true);
        }
        else {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Copied into a new ArrayList so the in-app results can be appended to it
                        // later.
                        final List<AppStorePurchase> appStorePurchases = new ArrayList<>(appStoreObjectConverter.toAppStorePurchaseList(purchasesList, BillingClient.SkuType.SUBS));
                        if (context.getResources().getBoolean(R.bool.include_consumable_products_purchase_history)) {
                            Runnable inAppQueryRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                            // A failed in-app query is not an error here: the
                                            // subscription purchases alone are still published and
                                            // completion is still true.
                                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                appStorePurchases.addAll(appStoreObjectConverter.toAppStorePurchaseList(list, BillingClient.SkuType.INAPP));
                                            }
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updatePurchaseList(appStorePurchases);
                                                    onQueryPurchaseCompleteCallback.onCompletion(true);
                                                }
                                            });
                                        }
                                    });
                                }
                            };
                            // The in-app query goes through executeServiceRequest again, rather
                            // than being called directly, so it follows the same connection
                            // handling as the first query.
                            executeServiceRequest(inAppQueryRunnable);
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updatePurchaseList(appStorePurchases);
                                    onQueryPurchaseCompleteCallback.onCompletion(true);
                                }
                            });
                        }
                    } else {
                        // A failed subscription query does not touch the purchase list; it reports
                        // the code to onBillingClientError and completes with false.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                billingUpdateListener.onBillingClientError(billingResult.getResponseCode());
                                onQueryPurchaseCompleteCallback.onCompletion(false);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void buildBillingClient() {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            return;
        }
        if (!isServiceConnected || isBillingClientNull()) {
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        }
    }

    @Override
    protected boolean startConnection(Runnable runnable) {
        boolean retValue = super.startConnection(runnable);
        if (retValue)
            return retValue;

        runnables.add(runnable);
        // Only the first caller while no connection is pending starts the BillingClient; later
        // callers just add their runnable and wait for the same setup result.
        if (!connectionInProgress) {
            connectionInProgress = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Setup result is handled on the main thread, so queued runnables run there in
                    // the order they were added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                isServiceConnected = true;
                                // Polls until empty, so runnables added while draining also run in
                                // this pass.
                                while (!runnables.isEmpty()) {
                                    Runnable runnable = runnables.poll();
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }
                            } else {
                                // On setup failure the queued runnables are not run; the clear
                                // below drops them and only the error code is reported.
                                billingUpdateListener.onBillingClientError(billingResult.getResponseCode());
                            }
                            // Reset in both outcomes so the next startConnection can try again.
                            connectionInProgress = false;
                            runnables.clear();
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Runs directly on the billing callback, not posted; marking the service
                    // disconnected lets buildBillingClient create a new client next time.
                    isServiceConnected = false;
                    connectionInProgress = false;
                    runnables.clear();
                }
            });
        }

        return false;
    }

    @Override
    protected void queryPurchases(AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            mockAutomationCallbacks(purchaseHistoryResponseListener);
        } else {
            queryPurchases(purchaseHistoryResponseListener, PLAYSTORE_MAX_RETRIES);
        }
    }

    /**
     * Queries subscription purchase history and retries itself with one less retry while the
     * response code is retryable; the last result, retryable or not, is converted and passed on.
     */
    private void queryPurchases(AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener,
                                final int maxRetries) {
        executeServiceRequest(new Runnable() {
            // Captured per runnable so each retry carries its own remaining count.
            final int retryCount = maxRetries;

            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.SUBS,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                                if (retryCount > 0 && isRetryableBillingResultCode(billingResult.getResponseCode())) {
                                    queryPurchases(purchaseHistoryResponseListener, retryCount - 1);
                                } else {
                                    final List<AppStorePurchase> appStorePurchases = convertPurchaseHistoryRecordsToAppStorePurchases(purchaseHistoryRecordList);
                                    // With consumables enabled the subscription list is handed on
                                    // to be extended by an in-app history query, and the listener
                                    // then gets that second query's result code.
                                    if (context.getResources().getBoolean(R.bool.include_consumable_products_purchase_history)) {
                                        handleConsumableProductsPurchaseHistory(appStorePurchases, purchaseHistoryResponseListener);
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                purchaseHistoryResponseListener.onPurchaseHistoryResponse(
                                                        new AppStoreBillingResult(billingResult.getResponseCode(), billingResult.getDebugMessage()),
                                                        appStorePurchases);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                );
            }
        });
    }

    @Override
    protected void queryProductDetailsAsync(List<String> skusList,
                                            AppStoreProductDetailsResponseListener appStoreProductDetailsResponseListener) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            appStoreProductDetailsResponseListener.onAppStoreProductDetailsResponse(
                    new AppStoreBillingResult(BillingClient.BillingResponseCode.OK, "ok"),
                    AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getAppStoreProductDetailsList()
            );
        } else {
            queryProductDetailsAsync(skusList, appStoreProductDetailsResponseListener, PLAYSTORE_MAX_RETRIES);
        }
    }

    /**
     * Looks up details only for subscription SKUs and retries in the same way as queryPurchases.
     */
    private void queryProductDetailsAsync(List<String> skusList,
                                          AppStoreProductDetailsResponseListener appStoreProductDetailsResponseListener,
                                          final int maxRetries) {
        executeServiceRequest(new Runnable() {
            final int retryCount = maxRetries;
            @Override
            public void run() {
                // Running as runnable
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skusList).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (retryCount > 0 && isRetryableBillingResultCode(billingResult.getResponseCode())) {
                                    queryProductDetailsAsync(skusList, appStoreProductDetailsResponseListener, retryCount - 1);
                                }else{
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            appStoreProductDetailsResponseListener
                                                    .onAppStoreProductDetailsResponse(
                                                            new AppStoreBillingResult(billingResult.getResponseCode(),
                                                                    billingResult.getDebugMessage()),
                                                            skuDetailsList != null ? appStoreObjectConverter.toAppStoreProductDetailsList(skuDetailsList) :
                                                                    Collections.<AppStoreProductDetails<SkuDetails>>emptyList()
                                                    );
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    @Override
    public <T> void initiatePurchaseFlow(final Activity payWallActivity, final AppStoreProductDetails<T> appStoreProductDetails) {
        if (!(appStoreProductDetails.getAppStoreSpecificObject() instanceof SkuDetails)) {
            billingUpdateListener.onPurchaseError(AppStoreError.AppStoreItemUnavailable.getCode(), appStoreProductDetails.getProductId());
            return;
        }
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
            // Automation path: drops the client, flags the test case so later history queries
            // include a purchase, and feeds onPurchasesUpdated an OK result with the test
            // purchases synchronously.
            destroy();
            payWallAutomationTestCase.setPurchaseHistoryToBeNonEmpty(true);
            skuDetailsToBePurchased = (SkuDetails)appStoreProductDetails.getAppStoreSpecificObject();
            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("ok").build(),
                    payWallAutomationTestCase.getPurchasesListForAndroid());
        } else {
            super.initiatePurchaseFlow();
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    // launch the billing flow
                    if (appStoreProductDetails.getAppStoreSpecificObject() != null && payWallActivity != null) {
                        // Stored before launch so onPurchasesUpdated can name the SKU and build
                        // product details for the returned purchases.
                        skuDetailsToBePurchased = (SkuDetails)appStoreProductDetails.getAppStoreSpecificObject();

                        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsToBePurchased);

                        // The personalized-offer flag is set only when PaywallConfig reports it
                        // for this context; otherwise the builder's default is used.
                        if (PaywallConfig.INSTANCE.isOfferPersonalized(context)) {
                                billingFlowParamsBuilder.setIsOfferPersonalized(true);
                        }

                        final BillingFlowParams purchaseParams = billingFlowParamsBuilder
                                .build();

                        AdobeLogger.log(Level.DEBUG, TAG, "PayWall Google's launchBillingFlow START Time: " + System.currentTimeMillis());
                        // Announced with a response code of 0 and no old product, in contrast to
                        // the change-plan flow, which passes the old product id.
                        notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onStart, null,
                                skuDetailsToBePurchased.getSku(), null, 0);
                        // launchBillingFlow runs on the main thread because it starts UI from
                        // payWallActivity.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                billingClient.launchBillingFlow(payWallActivity, purchaseParams);
                            }
                        });

                    } else {
                        billingUpdateListener.onPurchaseError(AppStoreError.AppStoreUnknown.getCode(), appStoreProductDetails.getProductId());
                    }
                }
            });
        }
    }

    @Override
    public <T> void initiateChangePlanFlow(final Activity payWallActivity, final String oldProductId,
                                        final AppStoreProductDetails<T> newAppStoreProductDetails,
                                        final int replaceProductProrationMode) {
        super.initiateChangePlanFlow();

        if (!(newAppStoreProductDetails.getAppStoreSpecificObject() instanceof SkuDetails)) {
            billingUpdateListener.onPurchaseError(AppStoreError.AppStoreItemUnavailable.getCode(),
                    newAppStoreProductDetails.getProductId());
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The lookup runs inside the request, after the connection step, and a missing
                // token or activity is reported as ITEM_NOT_OWNED for the old product.
                String oldPurchaseToken = getPurchaseTokenForProduct(oldProductId);
                if (oldPurchaseToken == null || payWallActivity == null) {
                    billingUpdateListener.onPurchaseError(BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                            oldProductId);
                    return;
                }
                else if (newAppStoreProductDetails.getAppStoreSpecificObject() != null) {
                    final SkuDetails newPlanSkuDetails = (SkuDetails)newAppStoreProductDetails.getAppStoreSpecificObject();
                    final BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(newPlanSkuDetails).setSubscriptionUpdateParams(
                                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldSkuPurchaseToken(oldPurchaseToken)
                                            .setReplaceSkusProrationMode(replaceProductProrationMode).build())
                            .build();

                    AdobeLogger.log(Level.DEBUG, TAG, "PayWall Google's launchBillingFlow START Time: " + System.currentTimeMillis());
                    notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onStart, oldProductId,
                            newPlanSkuDetails.getSku(), null, 0);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            billingClient.launchBillingFlow(payWallActivity, purchaseParams);
                            // Assigned right after launchBillingFlow within the same main-thread
                            // task, so onPurchasesUpdated sees the new plan's SKU.
                            skuDetailsToBePurchased = newPlanSkuDetails;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void queryCountryCode(AppStoreCountryCodeListener countryCodeListener) {
        executeServiceRequest(() -> billingClient.getBillingConfigAsync(GetBillingConfigParams
                        .newBuilder().build(), (result, billingConfig) -> {
                    AppStoreBillingResult appStoreBillingResult = new
                            AppStoreBillingResult(result.getResponseCode(), result.getDebugMessage());
                    new Handler(Looper.getMainLooper())
                            .post(() -> countryCodeListener.onAppStoreCountryCodeResponse(appStoreBillingResult,
                                    billingConfig != null ? billingConfig.getCountryCode() : null));
                }));
    }

    @Override
    protected boolean destroy() {
        boolean retValue = super.destroy();
        if (retValue)
            return retValue;

        if (!isBillingClientNull() && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        return false;
    }

    //region private methods
    private void handlePurchase(AppStorePurchase appStorePurchase,
                                AppStoreProductDetails<SkuDetails> appStoreProductDetails) {
        handlePurchase(new PurchaseInfo(appStorePurchase, appStoreProductDetails));
    }

    /**
     * Builds at most one unacknowledged purchase from the test case, only when its
     * purchase-history flag is set, and calls the listener synchronously with OK.
     */
    private void mockAutomationCallbacks(AppStorePurchaseHistoryResponseListener appStorePurchaseHistoryResponseListener) {
        List<AppStorePurchase> appStorePurchaseList = new ArrayList<>();
        AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
        if (payWallAutomationTestCase.isPurchaseHistoryToBeNonEmpty()) {
            appStorePurchaseList.add(
                    AppStorePurchase.AppStorePurchaseBuilder.getInstance(payWallAutomationTestCase.getOriginalJson(),
                            payWallAutomationTestCase.getPurchaseToken(), payWallAutomationTestCase.getSku())
                            .withSignature(payWallAutomationTestCase.getSignature())
                            .withAcknowledge(false)
                            .build());
        }
        appStorePurchaseHistoryResponseListener.onPurchaseHistoryResponse(
                new AppStoreBillingResult(BillingClient.BillingResponseCode.OK, "ok"),
                appStorePurchaseList
        );
    }

    /**
     * Maps each history record to an unacknowledged AppStorePurchase keyed by its first SKU only;
     * a null list gives an empty list.
     */
    private List<AppStorePurchase> convertPurchaseHistoryRecordsToAppStorePurchases(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        List<AppStorePurchase> appStorePurchases = new ArrayList<>();
        if (purchaseHistoryRecordList != null) {
            for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                appStorePurchases.add(AppStorePurchase.AppStorePurchaseBuilder
                        .getInstance(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getPurchaseToken(),
                        purchaseHistoryRecord.getSkus().get(0))
                        .withSignature(purchaseHistoryRecord.getSignature())
                        .withAcknowledge(false)
                        .build());
            }
        }
        return appStorePurchases;
    }

    /**
     * Appends in-app history records to the list passed in, marking each with the INAPP product
     * type, then reports the combined list with this query's result code; it has no retry.
     */
    private void handleConsumableProductsPurchaseHistory(final List<AppStorePurchase> appStorePurchases,
                                                         final AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.INAPP,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                                // A null record list leaves the subscription entries unchanged but
                                // still reports them.
                                if (purchaseHistoryRecordList != null) {
                                    for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                                        appStorePurchases.add(AppStorePurchase.AppStorePurchaseBuilder
                                                .getInstance(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getPurchaseToken(),
                                                purchaseHistoryRecord.getSkus().get(0))
                                                .withSignature(purchaseHistoryRecord.getSignature())
                                                .withProductType(BillingClient.SkuType.INAPP)
                                                .withAcknowledge(false)
                                                .build());
                                    }
                                }
                                updatePurchaseHistoryOnMainThread(billingResult, appStorePurchases, purchaseHistoryResponseListener);
                            }
                        }
                );
            }
        });
    }

    /**
     * Wraps the store result and list and calls the listener on the main thread.
     */
    private void updatePurchaseHistoryOnMainThread(final BillingResult billingResult, final List<AppStorePurchase> appStorePurchases,
                                                   final AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                purchaseHistoryResponseListener.onPurchaseHistoryResponse(
                        new AppStoreBillingResult(billingResult.getResponseCode(), billingResult.getDebugMessage()),
                        appStorePurchases);
            }
        });
    }

    /**
     * A non-null list is handled with every purchase treated as a subscription and paired with the
     * details of the SKU being bought; if no SKU was recorded, nothing is handled for a non-null
     * list.
     */
    private void handlePurchaseSuccess(List<Purchase> purchases) {
        if (purchases != null && skuDetailsToBePurchased != null) {
            for (Purchase purchase :  purchases) {
                handlePurchase(appStoreObjectConverter.toAppStorePurchase(purchase, BillingClient.SkuType.SUBS),
                        appStoreObjectConverter.toAppStoreProductDetails(skuDetailsToBePurchased));
            }
        }else if (purchases == null) {
            // Success reported with a null purchases list: check the purchase history
            // for the product that was being purchased.
            queryPurchases(new AppStorePurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(AppStoreBillingResult appStoreBillingResult, List<AppStorePurchase> appStorePurchases) {
                    // Refreshes the active and inactive split from the full history before looking
                    // for the product that was being bought.
                    updateActiveInactivePurchases(appStorePurchases);

                    for (AppStorePurchase appStorePurchase : appStorePurchases) {
                        // Handles only history entries whose product id matches the SKU being
                        // bought, so other purchases in history are not processed again here.
                        if (skuDetailsToBePurchased != null &&  appStorePurchase.getProductId().equals(skuDetailsToBePurchased.getSku())) {
                            handlePurchase(appStorePurchase, appStoreObjectConverter.toAppStoreProductDetails(skuDetailsToBePurchased));
                        }
                    }
                }
            });
        }
    }

    /**
     * Five codes count as transient and are retried: BILLING_UNAVAILABLE, ERROR,
     * SERVICE_DISCONNECTED, NETWORK_ERROR and SERVICE_UNAVAILABLE; any other code, OK included,
     * ends the retry loop.
     */
    private boolean isRetryableBillingResultCode(int code) {
        return (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                code == BillingClient.BillingResponseCode.ERROR ||
                code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                code == BillingClient.BillingResponseCode.NETWORK_ERROR ||
                code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
    }
    //endregion
}
