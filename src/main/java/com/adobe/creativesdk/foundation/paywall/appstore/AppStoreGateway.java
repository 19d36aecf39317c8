/*
 * Routes app store billing work (connecting to billing clients, loading purchase history, querying
 * product details and country code, starting purchases and plan changes) through one
 * BillingManager per active store name, held in an EnumMap. One shared instance is created lazily
 * by getInstance, which also adds managers for store names first seen on later calls. Setup is
 * asynchronous: setUpBillingClientConnection connects each requested manager, and once all have
 * connected the shared update listener queries purchases per store, merges the per-store results
 * and fires the queued setup listeners. Most single-store operations go through
 * getDefaultBillingManager, which picks the manager for the store the foundation was initialised
 * with and turns its absence into a billing-unavailable error. Errors sent through
 * postErrorToListeners also reach, and then clear, the queued product and setup error listeners.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKFeatureManager;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.adobe.creativesdk.foundation.paywall.appstore.android.AndroidAppStoreObjectConverter;
import com.adobe.creativesdk.foundation.paywall.appstore.android.AndroidBillingManager;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreError;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreException;
import com.adobe.creativesdk.foundation.paywall.appstore.google.GoogleAppStoreObjectConverter;
import com.adobe.creativesdk.foundation.paywall.appstore.google.GoogleBillingManager;
import com.adobe.creativesdk.foundation.paywall.appstore.samsung.SamsungAppStoreObjectConverter;
import com.adobe.creativesdk.foundation.paywall.appstore.samsung.SamsungBillingManager;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This Gateway has to be used/called in order to perform the following operations:
 * a) Fetch Product Details corresponding to Product Ids by querying the appstore.
 * b) Fetch user's active subscription for the currently signed in user from the app store.
 * c) Fetch Country Code of from AppStore for the signed in account.
 * d) Start the Purchase flow.
 */

public class AppStoreGateway {
    private final static String TAG = "AppStoreGateway";
    /**
     * Set by the first getInstance call and reused afterwards, so the purchase listeners passed to
     * later getInstance calls are ignored.
     */
    private static AppStoreGateway instance;
    /**
     * The exact message getDefaultBillingManager throws; each caller compares the caught
     * exception's message with it to recognise that the configured store has no manager.
     */
    private static final String ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE = "billingManagerMap not holding AppStore with which CSDK was initialized";

    /**
     * Filled only by checkAndAddMissingAppStore and never emptied, so managers stay here even
     * after onDestroy has destroyed them.
     */
    private final EnumMap<PayWallController.AppStoreName, BillingManager> billingManagerMap = new EnumMap<>(PayWallController.AppStoreName.class);

    /**
     * Setup completion callbacks waiting for the next finished setup round; copy-on-write lists
     * let callbacks add entries while the lists are being iterated.
     */
    private final List<IAdobeGenericCompletionCallback<AppStoreSetUpResult>> appStoreSetUpListeners = new CopyOnWriteArrayList<>();
    /**
     * Setup-scope error listeners; emptied after every error posted through postErrorToListeners
     * and after a setup round posts its merged result.
     */
    private final List<IAdobeGenericErrorCallback<AdobeCSDKException>> appStoreErrorListeners = new CopyOnWriteArrayList<>();
    /**
     * Product-detail error listeners; emptied after every posted error and after a product-details
     * query that returns a non-empty list.
     */
    private final List<IAdobeGenericErrorCallback<AdobeCSDKException>> appStoreProductErrorListeners = new CopyOnWriteArrayList<>();

    /**
     * Handed to every manager built here, so connection, error and purchase callbacks from any
     * store arrive in this one object; purchase outcomes go to the listeners given at
     * construction.
     */
    private final BillingManager.BillingUpdatesListener billingUpdateListener = new BillingManager.BillingUpdatesListener() {

        @Override
        public void onBillingClientSetupFinished(final Set<PayWallController.AppStoreName> activeAppStoreNames,
                                                 final List<IAdobeGenericCompletionCallback<AppStoreSetUpResult>> appStoreSetUpListeners) {

            // Shared by every purchase-history listener created in this call, so each store's
            // result lands in the same map and the last store to answer sees all of them.
            final EnumMap<PayWallController.AppStoreName, AppStoreSetUpResult> appStoresSetUpMap = new EnumMap<>(
                    PayWallController.AppStoreName.class);

            for (final PayWallController.AppStoreName appStore : activeAppStoreNames) {

                final BillingManager billingManager = billingManagerMap.get(appStore);

                // Store names without a manager get no purchase query.
                if (billingManager != null) {

                    AdobeLogger.log(Level.DEBUG, TAG,
                            "PayWall AppStore Purchase History START Time : " + System.currentTimeMillis());
                    // The query is asynchronous; its answer arrives in the listener built by
                    // getPurchaseHistoryResponseListener, one per store.
                    billingManager.queryPurchases(getPurchaseHistoryResponseListener(
                            billingManager,
                            appStoreSetUpListeners,
                            activeAppStoreNames,
                            appStoresSetUpMap));
                }
            }
        }

        @Override
        public void onBillingClientError(final int responseCode) {
            // Also reached from this class with code 3, which parseErrorCode maps to
            // AppStoreBillingUnavailable, whenever the configured store has no manager.
            parseErrorCode(responseCode, AppStoreGateway.this.mPurchaseErrorListener);
        }

        @Override
        public void onPurchasesUpdated(final PurchaseInfo purchaseInfo) {
            // Only an unacknowledged purchase counts as a completion; an acknowledged one is
            // reported as AppStoreProductAlreadyAcknowledged, which also notifies and clears the
            // queued error listeners.
            if (!purchaseInfo.getPurchase().isAcknowledged()) {
                mPurchaseCompletionListener.onCompletion(purchaseInfo);
            } else {
                postErrorToListeners(mPurchaseErrorListener,
                        new AppStoreException(AppStoreError.AppStoreProductAlreadyAcknowledged,
                                " onPurchasesUpdated : purchase already acknowledged"));
            }

        }

        @Override
        public void onPurchaseCancelled() {
            // A cancellation is treated as an error, so queued product and setup error listeners
            // hear it as well as the purchase error listener.
            postErrorToListeners(mPurchaseErrorListener,
                    new AppStoreException(AppStoreError.AppStoreUserCanceled,
                            "  onPurchaseCancelled : purchase cancelled by user"));
        }

        @Override
        public void onPurchaseError(final int responseCode, final String errorDebugMessage) {
            AdobeLogger.log(Level.ERROR, TAG, "onPurchaseError : purchase failed for : " + errorDebugMessage);
            // The debug message is only logged; listeners get an error chosen by parseErrorCode
            // from the response code alone.
            parseErrorCode(responseCode, mPurchaseErrorListener);
        }
    };

    /**
     * Both set once in the constructor and shared by purchase callbacks from every store's
     * manager.
     */
    private final IAdobeGenericCompletionCallback<PurchaseInfo> mPurchaseCompletionListener;
    private final IAdobeGenericErrorCallback<AdobeCSDKException> mPurchaseErrorListener;

    /**
     * Builds the manager for one store name; ANDROID consults the GOOGLE_BILLING_LIBRARY_UPGRADE
     * feature flag, and Boolean.TRUE.equals makes a null flag value count as disabled, selecting
     * AndroidBillingManager.
     */
    private BillingManager getAppStoreSpecificBillingManager(final PayWallController.AppStoreName appStoreName) {

        if (appStoreName == PayWallController.AppStoreName.ANDROID) {
            boolean shouldUseNewGoogleLibrary = Boolean.TRUE.equals(AdobeCSDKFeatureManager
                    .isFeatureEnabled(AdobeCSDKFeatureManager.Feature.GOOGLE_BILLING_LIBRARY_UPGRADE).getValue());
            if(shouldUseNewGoogleLibrary){
                return new GoogleBillingManager(
                        billingUpdateListener,
                        PayWallController.AppStoreName.ANDROID,
                        new GoogleAppStoreObjectConverter());
            }
            return new AndroidBillingManager(
                    billingUpdateListener,
                    PayWallController.AppStoreName.ANDROID,
                    new AndroidAppStoreObjectConverter());
        } else if (appStoreName == PayWallController.AppStoreName.SAMSUNG) {
            // The plain Samsung manager passes null as its operation mode, while the forced-debug
            // one below passes the test mode; both share the same converter type.
            return new SamsungBillingManager(
                    billingUpdateListener,
                    PayWallController.AppStoreName.SAMSUNG,
                    new SamsungAppStoreObjectConverter(), null);
        } else if (appStoreName == PayWallController.AppStoreName.SAMSUNG_FORCED_DEBUG) {
            return new SamsungBillingManager(
                    billingUpdateListener,
                    PayWallController.AppStoreName.SAMSUNG_FORCED_DEBUG,
                    new SamsungAppStoreObjectConverter(), HelperDefine.OperationMode.OPERATION_MODE_TEST);
        }
        // Any other name, for which no branch matches, yields null, and checkAndAddMissingAppStore
        // still stores that null under the name.
        return null;
    }

    /**
     * Maps a billing response code to an AppStoreError and posts it; codes without a case, for
     * example 0, 1, 6, 10 or 11, fall to the generic AppStoreError. For example,
     * onBillingClientError(3) ends as AppStoreBillingUnavailable.
     */
    private void parseErrorCode(final int responseCode,
                                final IAdobeGenericErrorCallback<AdobeCSDKException> errorListener) {

        switch (responseCode) {
            case -2:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreFeatureNotSupported,
                                "  parseErrorCode : feature not supported "));
                break;

            case -1:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreServiceDisconnected,
                                "  parseErrorCode : service disconnected "));
                break;

            case 2:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreServiceUnavailable,
                                "  parseErrorCode : service unavailable "));
                break;

            case 3:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreBillingUnavailable,
                                "  parseErrorCode : billing unavailable "));
                break;

            case 4:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreItemUnavailable,
                                "  parseErrorCode : item unavailable "));
                break;

            case 5:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreDeveloperError,
                                "  parseErrorCode : developer error "));
                break;

            case 7:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreItemAlreadyOwned,
                                "  parseErrorCode : item already owned "));
                break;

            case 8:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreItemNotOwned,
                                "  parseErrorCode : item not owned "));
                break;

            case 9:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreAccountNotAvailable,
                                "  parseErrorCode : no app store account, check if get_accounts permission is missing"));
                break;

            case 12:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreNetworkError,
                                "  parseErrorCode : network error "));
                break;

            default:
                postErrorToListeners(errorListener,
                        new AppStoreException(AppStoreError.AppStoreError,
                                "  parseErrorCode : error "));

        }
    }

    /**
     * Delivers one exception in order to the queued product-detail listeners, then the queued
     * setup-scope listeners, then the listener passed in, which is not null-checked and so must be
     * non-null.
     */
    private void postErrorToListeners(final IAdobeGenericErrorCallback<AdobeCSDKException> errorListener,
                                      final AppStoreException appStoreException) {
        /*
          This queue holds the active product details fetching Error listeners.
         */
        for (final IAdobeGenericErrorCallback<AdobeCSDKException> listener : appStoreProductErrorListeners) {
            if (listener != null) {
                listener.onError(appStoreException);
                // Removing the same listener from the setup-scope queue keeps a listener
                // registered in both queues from being called a second time in the next loop.
                appStoreErrorListeners.remove(listener);
            }
        }
        // Emptied after delivery, so a later error does not reach listeners whose query has
        // already failed.
        appStoreProductErrorListeners.clear();

        /*
          This queue holds the Error listeners sent at the time of billing client connection setup.
         */
        for (final IAdobeGenericErrorCallback<AdobeCSDKException> listener : appStoreErrorListeners) {
            if (listener != null) {
                listener.onError(appStoreException);
            }
        }
        // Each queued listener thus hears at most one error until it is registered again.
        appStoreErrorListeners.clear();

        /*
          This error listener is sent for all the products to be fetched.
         */
        errorListener.onError(appStoreException);
    }

    /**
     * Builds the callback for one store's purchase query; the listener list, name set and result
     * map are shared by all stores of the same setup round.
     */
    private AppStorePurchaseHistoryResponseListener getPurchaseHistoryResponseListener(final BillingManager billingManager,
                                                                                       final List<IAdobeGenericCompletionCallback<AppStoreSetUpResult>> appStoreSetUpListeners,
                                                                                       final Set<PayWallController.AppStoreName> activeAppStoreNames,
                                                                                       final EnumMap<PayWallController.AppStoreName, AppStoreSetUpResult> appStoresSetUpMap) {
        return new AppStorePurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(final AppStoreBillingResult appStoreBillingResult,
                                                  final List<AppStorePurchase> appStorePurchaseList) {
                AdobeLogger.log(Level.DEBUG, TAG,
                        "PayWall AppStore Purchase History END Time (for all " + appStoreSetUpListeners.size() + " listeners) : " +
                                System.currentTimeMillis());

                // The manager handles the raw billing result first; its callback supplies the
                // isSuccess flag recorded for this store.
                billingManager.onQueryPurchasesFinished(appStoreBillingResult, new IAdobeGenericCompletionCallback<Boolean>() {
                    @Override
                    public void onCompletion(final Boolean isSuccess) {

                        // Updating the stored purchases must come before getPurchases is read
                        // below, or the receipts would come from the previous state.
                        billingManager.updateActiveInactivePurchases(appStorePurchaseList);

                        final AppStoreSetUpResult appStoreSetUpResult =
                                new AppStoreSetUpResult(isSuccess, billingManager.getAppStoreName());
                        appStoresSetUpMap.put(billingManager.getAppStoreName(), appStoreSetUpResult);

                        // Fills this store's result with the tokens of its "subs" purchases.
                        parsePurchasesToFetchTransactionIdsList(billingManager.getPurchases(), appStoreSetUpResult);

                        // Only the last store to answer finds the map full; with ANDROID and
                        // SAMSUNG active, the first answer leaves a size of 1 of 2 and posts
                        // nothing, the second makes 2 of 2 and triggers the merge.
                        if (appStoresSetUpMap.size() == activeAppStoreNames.size()) {

                            // Starts as success and is ANDed with each store's flag, so a single
                            // failing store makes the merged result fail; store names from every
                            // result are added in the loop.
                            final AppStoreSetUpResult totalSetUpResults =
                                    new AppStoreSetUpResult(true, billingManager.getAppStoreName());

                            for (final AppStoreSetUpResult eachSetUpResult : appStoresSetUpMap.values()) {
                                totalSetUpResults.setSuccess(eachSetUpResult.isSuccess() && totalSetUpResults.isSuccess());
                                totalSetUpResults.addAppStoreNames(eachSetUpResult.getAppStoreNames());

                                // Receipts are merged only from the result whose store set is
                                // exactly the store the foundation was initialised with; if that
                                // store is SAMSUNG, the ANDROID receipts are dropped.
                                if (eachSetUpResult.getAppStoreNames().equals(
                                        EnumSet.of(AdobeCSDKFoundation.getAppStoreName()))) {
                                    totalSetUpResults.addReceipts(eachSetUpResult.getReceipts());
                                }
                            }

                            // Posts the merged result to every waiting setup listener and removes
                            // them, then empties the map and the setup error queue because this
                            // round is finished.
                            safelyPostOnAllListeners(appStoreSetUpListeners, totalSetUpResults);
                            appStoresSetUpMap.clear();
                            appStoreErrorListeners.clear();
                        }
                    }
                });
            }
        };
    }

    /**
     * Creates the instance on the first call only; every call, including the first, then adds
     * managers for store names not yet mapped.
     */
    public static AppStoreGateway getInstance(final Set<PayWallController.AppStoreName> activeAppStoreNames,
                                              final IAdobeGenericCompletionCallback<PurchaseInfo> purchaseCompletionListener,
                                              final IAdobeGenericErrorCallback<AdobeCSDKException> purchaseErrorListener) {

        if (instance == null) {
            instance = new AppStoreGateway(activeAppStoreNames, purchaseCompletionListener, purchaseErrorListener);
        }

        // Repeats the constructor's work on the first call, which is harmless because names
        // already mapped are skipped.
        instance.checkAndAddMissingAppStore(activeAppStoreNames);
        return instance;
    }

    private AppStoreGateway(final Set<PayWallController.AppStoreName> activeAppStoreNames,
                            final IAdobeGenericCompletionCallback<PurchaseInfo> purchaseSuccessListener,
                            final IAdobeGenericErrorCallback<AdobeCSDKException> purchaseErrorListener) {

        // Purchase outcomes from every store's manager are later forwarded to these two listeners.
        this.mPurchaseCompletionListener = purchaseSuccessListener;
        this.mPurchaseErrorListener = purchaseErrorListener;
        checkAndAddMissingAppStore(activeAppStoreNames);
    }

    /**
     * Queues a listener for the next error posted through postErrorToListeners; null and already
     * queued listeners, compared with equals, are ignored.
     */
    public void addAppStoreProductErrorListener(final IAdobeGenericErrorCallback<AdobeCSDKException> errorListener) {
        if (errorListener != null && !appStoreProductErrorListeners.contains(errorListener)) {
            appStoreProductErrorListeners.add(errorListener);
        }
    }

    /**
     * Same rules as the product queue, but this queue is also cleared when a setup round completes
     * successfully.
     */
    public void addAppStoreScopeErrorListener(final IAdobeGenericErrorCallback<AdobeCSDKException> errorListener) {
        if (errorListener != null && !appStoreErrorListeners.contains(errorListener)) {
            appStoreErrorListeners.add(errorListener);
        }
    }

    /**
     * Queues the given listeners, then asks each requested store's manager to connect; the
     * connection callback that empties the working set starts the purchase-query round through
     * onBillingClientSetupFinished.
     */
    public synchronized void setUpBillingClientConnection(final Set<PayWallController.AppStoreName> appStoreNames,
                                                          final IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreSetUpCompletionListener,
                                                          final IAdobeGenericErrorCallback<AdobeCSDKException> appStoreSetUpErrorListener) {

        AdobeLogger.log(Level.DEBUG, TAG,
                "PayWall AppStore Checking Billing Client Connection START Time : " + System.currentTimeMillis());
        if (appStoreSetUpCompletionListener != null && !appStoreSetUpListeners.contains(appStoreSetUpCompletionListener)) {
            appStoreSetUpListeners.add(appStoreSetUpCompletionListener);
        }
        if (appStoreSetUpErrorListener != null && !appStoreErrorListeners.contains(appStoreSetUpErrorListener)) {
            appStoreErrorListeners.add(appStoreSetUpErrorListener);
        }

        // A copy, so removing connected stores leaves appStoreNames whole for the final call; for
        // {ANDROID, SAMSUNG} the first connection leaves {SAMSUNG}, and the second empties the set
        // and finishes setup.
        final Set<PayWallController.AppStoreName> appStoresToClearSetUp = new HashSet<>(appStoreNames);

        for (final PayWallController.AppStoreName appStoreName : appStoreNames) {
            final BillingManager billingManager = billingManagerMap.get(appStoreName);
            if (billingManager != null) {
                billingManager.setUpBillingClientConnection(() -> {
                    appStoresToClearSetUp.remove(billingManager.getAppStoreName());

                    if (appStoresToClearSetUp.isEmpty()) {
                        // Passes the live listener list, so listeners added by later setup calls
                        // before the round finishes are posted too.
                        billingUpdateListener.onBillingClientSetupFinished(appStoreNames, appStoreSetUpListeners);
                    }
                });
            }
        }
    }

    /**
     * Destroys each manager and empties all three listener queues; the managers stay in the map
     * and the instance stays set, so getInstance still returns this object.
     */
    public void onDestroy() {
        for (final BillingManager billingManager : billingManagerMap.values()) {
            billingManager.destroy();
        }
        this.appStoreSetUpListeners.clear();
        this.appStoreErrorListeners.clear();
        this.appStoreProductErrorListeners.clear();
    }

    /**
     * Collects purchases only from the manager of the initialised store, and only if that store is
     * among the requested names, then fills the given result with their subscription tokens; with
     * no match the receipts become an empty list.
     */
    public AppStoreSetUpResult fetchTransactionIdsHistory(final Set<PayWallController.AppStoreName> respectiveAppStoreNames,
                                                          final AppStoreSetUpResult appStoreSetUpResult) {
        final List<PurchaseInfo> purchaseInfoList = new ArrayList<>();
        for (final PayWallController.AppStoreName appStoreName : respectiveAppStoreNames) {
            final BillingManager billingManager = billingManagerMap.get(appStoreName);
            if (billingManager != null) {
                if (billingManager.getAppStoreName() == AdobeCSDKFoundation.getAppStoreName()) {
                    purchaseInfoList.addAll(billingManager.getPurchases());
                }
            }
        }
        return parsePurchasesToFetchTransactionIdsList(purchaseInfoList, appStoreSetUpResult);
    }

    /**
     * Reports whether the configured store's manager is connected; when that manager is missing, a
     * code-3 error goes to the purchase error listener and false is returned.
     */
    public boolean isBillingServiceConnected() {
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            return billingManager.isServiceConnected();
        }catch (IllegalAccessException e){
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
                return false;
            }
        }
        return false;
    }

    /**
     * Keeps, in list order, the purchase tokens whose product type equals "subs" and replaces the
     * result's receipts with them; for purchases of types subs, inapp and subs the result holds
     * two tokens, and the same result object is returned.
     */
    private AppStoreSetUpResult parsePurchasesToFetchTransactionIdsList(final List<PurchaseInfo> purchaseInfoList,
                                                                        final AppStoreSetUpResult appStoreSetUpResult) {

        final List<String> purchaseTokens = new ArrayList<>();
        for (final PurchaseInfo purchaseInfo : purchaseInfoList) {
            if ("subs".equals(purchaseInfo.getProductType())) {
                purchaseTokens.add(purchaseInfo.getPurchaseToken());
            }
        }
        appStoreSetUpResult.setReceipts(purchaseTokens);
        return appStoreSetUpResult;
    }

    /**
     * The outcome is not returned here; the manager holds billingUpdateListener, whose purchase
     * callbacks forward the result to the listeners given at construction.
     */
    public void makePaymentFor(final Activity activity, final AppStoreProductDetails appStoreProductDetails) {
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            billingManager.initiatePurchaseFlow(activity, appStoreProductDetails);
        }catch (IllegalAccessException e){
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
    }


    /**
     * The old token and proration mode go to the manager unchanged; a missing manager is reported
     * as a code-3 error instead.
     */
    public void changePlan(final Activity activity,
                           final String oldPurchaseToken,
                           final AppStoreProductDetails appStoreProductDetails,
                           final int prorationMode) {
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            billingManager.initiateChangePlanFlow(activity, oldPurchaseToken, appStoreProductDetails, prorationMode);
        }catch (IllegalAccessException e){
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
    }

    /**
     * Only response code 0 with a non-empty country code counts as success; a code-0 answer with
     * an empty code becomes an error built from AppStoreError.getError(0).
     */
    public void queryCountryCode(
            final IAdobeGenericCompletionCallback<String> countryCodeCompletionListener,
            final IAdobeGenericErrorCallback<AdobeCSDKException> countryCodeErrorListener) {
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            billingManager.queryCountryCode((appStoreBillingResult, countryCode) -> {
                if (appStoreBillingResult.getResponseCode() == 0 && !TextUtils.isEmpty(countryCode)) {
                    countryCodeCompletionListener.onCompletion(countryCode);
                } else {
                    // This listener is called directly rather than through postErrorToListeners,
                    // so the queued error listeners are not notified of country-code failures.
                    countryCodeErrorListener.onError(new AppStoreException(AppStoreError.getError(appStoreBillingResult.getResponseCode()),
                            "queryCountryCode : debugMessage from app store" + appStoreBillingResult.getDebugMessage()));
                }
            });
        }catch (IllegalAccessException e){
            // With no manager, neither country-code listener is called; the purchase error
            // listener receives the code-3 error instead.
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
    }

    /**
     * This method returns the default billing manager context according to the AppStore CSDK client has initialised.
     * by default it will return the main context as a backup.
     */
    public Context getContext(){
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            return billingManager.getContext();
        }catch (IllegalAccessException e){
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
        // Reached when the configured store has no manager, after its code-3 error has been
        // posted.
        return AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
    }
    /**
     * This method returns the default billing manager AppStore name according to the AppStore CSDK client has initialised.
     * by default it will return the Google AppStore Name.
     */
    public String getAppStoreNameForAIS() {
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            return billingManager.getAppStoreNameForAIS();
        }catch (IllegalAccessException e){
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
        // Fallback store name when the configured store has no manager.
        return "ANDROID";
    }

    /**
     * This Method takes a list of Purchase Tokens and returns the list of product details for each of those passed token.
     *
     * @param purchaseTokenList The list containing the active purchase information.
     */
    public void queryProductDetailsFromPurchaseTokens(final List<String> purchaseTokenList,
                                                      final IAdobeGenericCompletionCallback<PurchaseInfo> productDetailsCompletionListener,
                                                      final IAdobeGenericErrorCallback<AdobeCSDKException> productDetailsErrorListener) {

        // A null map means the code-3 error has already been posted by getPurchaseInfoListFor, so
        // both the purchase error listener and this caller's listener are notified.
        final Map<String, PurchaseInfo> productIdVsPurchaseMap = getPurchaseInfoListFor(purchaseTokenList);
        if (productIdVsPurchaseMap == null) {
            // No billing manager for the configured app store, send an error callback.
            productDetailsErrorListener.onError(new AppStoreException(AppStoreError.AppStorePurchaseInfoNull,
                    "queryProductsDetailsFromPurchaseToken : purchase info null"));
            return;
        }

        try{
            final BillingManager billingManager = getDefaultBillingManager();

            //Fetch the productIds from purchaseTokens and then use this list of Ids to query product details.
            final List<String> productIds = new ArrayList<>(productIdVsPurchaseMap.keySet());
            // The ids come from a HashMap key set, so their order is unspecified, and each product
            // id appears once even if several tokens share it.
            billingManager.queryProductDetailsAsync(productIds,
                    (appStoreBillingResult, appStoreProductDetailsList) -> {
                        // Only code 0 counts as success; any other code is passed to
                        // AppStoreError.getError and sent straight to this caller's listener.
                        if (appStoreBillingResult.getResponseCode() == 0) {
                            handleProductDetailsForEachPurchaseToken(appStoreProductDetailsList,
                                    productIdVsPurchaseMap,
                                    productDetailsCompletionListener,
                                    productDetailsErrorListener);
                        } else {
                            productDetailsErrorListener.onError(new AppStoreException(AppStoreError
                                    .getError(appStoreBillingResult.getResponseCode()),
                                    "queryProductsDetailsFromPurchaseToken : debugMessage from app store" + appStoreBillingResult.getDebugMessage()));
                        }
                    });
        }catch (IllegalAccessException e){
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
    }

    /**
     * For each returned detail whose product id matches a purchase, attaches the details and calls
     * the completion listener, so it may fire once per matched product or not at all; only an
     * empty list is reported as an error.
     */
    private void handleProductDetailsForEachPurchaseToken(final List<AppStoreProductDetails> appStoreProductDetailsList,
                                                          final Map<String, PurchaseInfo> productIdVsPurchaseInfoMap,
                                                          final IAdobeGenericCompletionCallback<PurchaseInfo> productDetailsCompletionListener,
                                                          final IAdobeGenericErrorCallback<AdobeCSDKException> productDetailsErrorListener) {
        if (!appStoreProductDetailsList.isEmpty()) {
            for (final AppStoreProductDetails productDetails : appStoreProductDetailsList) {
                // Fetch the purchase info corresponding to the product id
                final PurchaseInfo purchaseInfo = productIdVsPurchaseInfoMap.get(productDetails.getProductId());
                if (purchaseInfo != null) {
                    purchaseInfo.setAppStoreProductDetails(productDetails);
                    productDetailsCompletionListener.onCompletion(purchaseInfo);
                }
            }
        } else {
            productDetailsErrorListener.onError(new AppStoreException(AppStoreError.AppStoreProductDetailsListEmpty,
                    "queryProductsDetailsFromPurchaseToken : appStoreProductDetailsList List empty"));
        }
    }

    /**
     * Non-empty success goes to the completion listener in one call, which may be null; empty
     * success and non-zero codes go through postErrorToListeners, so the error listener must be
     * non-null.
     */
    public void queryProductDetailsFromProductIds(final List<String> sanitizedProductIdList,
                                                  final IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> productDetailsCompletionListener,
                                                  final IAdobeGenericErrorCallback<AdobeCSDKException> productDetailsErrorListener) {
        try{
            final BillingManager billingManager = getDefaultBillingManager();
            billingManager.queryProductDetailsAsync(sanitizedProductIdList,
                    (appStoreBillingResult, appStoreProductDetailsList) -> {
                        AdobeLogger.log(Level.DEBUG, TAG,
                                "PayWall AppStore Product Details END Time : " + System.currentTimeMillis());

                        if (appStoreBillingResult.getResponseCode() == 0) {
                            if (appStoreProductDetailsList.isEmpty()) {
                                AdobeLogger.log(Level.DEBUG, TAG, "PayWall AppStore Product Details appStoreProductDetailsList is empty");
                                // The list is empty although the code is 0, so the error is built
                                // from AppStoreError.getError(0).
                                postErrorToListeners(productDetailsErrorListener,
                                        new AppStoreException(AppStoreError.getError(appStoreBillingResult.getResponseCode()),
                                                "queryProductDetailsFromProductIds : debugMessage from app store " +
                                                        appStoreBillingResult.getDebugMessage() + " AND appStoreProductDetailsList is empty"));
                            } else {
                                if (productDetailsCompletionListener != null) {
                                    productDetailsCompletionListener.onCompletion(appStoreProductDetailsList
                                    );
                                }
                                // Clearing on success drops queued product error listeners, so a
                                // later failure of another query does not reach them.
                                appStoreProductErrorListeners.clear();
                            }
                        } else {
                            postErrorToListeners(productDetailsErrorListener,
                                    new AppStoreException(AppStoreError.getError(appStoreBillingResult.getResponseCode()),
                                            "queryProductDetailsFromProductIds : debugMessage from app store" + appStoreBillingResult.getDebugMessage()));
                        }
                    });
        } catch (IllegalAccessException e) {
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
    }

    /**
     * Snapshots the list, calls each non-null listener with the result, then removes exactly the
     * snapshotted ones, so a listener added during a callback stays queued for the next round.
     */
    private synchronized <C> void safelyPostOnAllListeners(final List<IAdobeGenericCompletionCallback<C>> callbacks, final C result) {

        final ArrayList<IAdobeGenericCompletionCallback> copyCallbacks = new ArrayList<>(callbacks);

        for (final IAdobeGenericCompletionCallback listener : copyCallbacks) {
            if (listener != null) {
                listener.onCompletion(result);
            }
        }
        callbacks.removeAll(copyCallbacks);
    }

    /**
     * Adds a manager for each name not yet mapped, skipping UNKNOWN; existing managers are kept,
     * so a mapped name is never rebuilt, even if the feature flag later changes.
     */
    private void checkAndAddMissingAppStore(final Set<PayWallController.AppStoreName> activeAppStoreNames) {
        for (final PayWallController.AppStoreName appStoreName : activeAppStoreNames) {
            if (appStoreName != PayWallController.AppStoreName.UNKNOWN && !billingManagerMap.containsKey(appStoreName)) {
                billingManagerMap.put(appStoreName, getAppStoreSpecificBillingManager(appStoreName));
            }
        }
    }

    /**
     * Returns purchases for the tokens keyed by product id, or null only when the configured store
     * has no manager, after posting code 3.
     */
    private Map<String, PurchaseInfo> getPurchaseInfoListFor(final List<String> purchaseTokenList) {
        // Fetching active purchases from app store
        List<PurchaseInfo> activePurchaseInfoList = new ArrayList<>();
        try {
            // The manager's result is copied into a new list before it is iterated.
            activePurchaseInfoList = new ArrayList<>(getDefaultBillingManager().getPurchaseInfoFor(purchaseTokenList));
        } catch (IllegalAccessException e) {
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
                return null;
            }
        }

        /* Now we have the list of active purchases for the current purchase token list, map each of them by its
            product id so that the corresponding product details can be matched later.
          */
        final Map<String, PurchaseInfo> productIdVsPurchaseMap = new HashMap<>();
        for (final PurchaseInfo purchaseInfo : activePurchaseInfoList) {
            // A later purchase with the same product id replaces an earlier one; two tokens both
            // for product p leave one entry, the last in list order.
            productIdVsPurchaseMap.put(purchaseInfo.getProductId(), purchaseInfo);
        }
        return productIdVsPurchaseMap;
    }

    /**
     * Concatenates purchases from each requested store that has a manager, in the set's iteration
     * order; names without a manager add nothing.
     */
    public List<PurchaseInfo> getPurchaseInfoList(final Set<PayWallController.AppStoreName> appStoreNames) {
        List<PurchaseInfo> allListOfPurchases = new ArrayList<>();
        for (final PayWallController.AppStoreName appStoreName : appStoreNames) {
            final BillingManager billingManager = billingManagerMap.get(appStoreName);
            if (billingManager != null) {
                allListOfPurchases.addAll(billingManager.getPurchases());
            }
        }
        return allListOfPurchases;
    }

    /**
     * Unlike most lookups here, a missing manager yields an empty list and posts no error.
     */
    public List<PurchaseInfo> getActiveInactivePurchaseInfoList() {
        final BillingManager billingManager = billingManagerMap.get(AdobeCSDKFoundation.getAppStoreName());
        if (billingManager != null) {
            return billingManager.getActiveInactivePurchases();
        }
        return new ArrayList<>();
    }

    public String getNGLSource() {
        try {
            return getDefaultBillingManager().getNGLSource();
        } catch (IllegalAccessException e) {
            if (ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE.equals(e.getMessage())) {
                billingUpdateListener.onBillingClientError(3);
            }
        }
        // Fallback source name when the configured store has no manager.
        return "ANDROID_APP_STORE";
    }

    /**
     * Looks up the manager for the store returned by AdobeCSDKFoundation.getAppStoreName(); its
     * absence is signalled by a checked exception carrying the shared message, which callers match
     * before posting code 3.
     */
    private BillingManager getDefaultBillingManager() throws IllegalAccessException {
        final BillingManager billingManager = billingManagerMap.get(AdobeCSDKFoundation.getAppStoreName());
        if (billingManager == null) {
            //App store configuration issue. The client has tried to initiate the AppStore with which CSDK was not initialised with.
            throw new IllegalAccessException(ERROR_MESSAGE_FOR_WRONG_BILLING_MANAGER_INSTANCE);
        }
        return billingManager;
    }
}
