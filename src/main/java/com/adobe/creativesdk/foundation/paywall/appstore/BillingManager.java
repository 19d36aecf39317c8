/*
 * Abstract base for store-specific billing back ends that keeps the current purchases, the
 * connection flags and the pay-wall flow state. It turns purchase events into pay-wall listener
 * notifications and BillingUpdatesListener callbacks. Subclasses supply client creation, product
 * and purchase queries and the purchase flows. Requests go through executeServiceRequest, which
 * runs work at once when a client exists and is connected, and otherwise builds a client and
 * connects first. Query results flow into updatePurchaseList or updateActiveInactivePurchases,
 * completed purchases into handlePurchase, and the no-argument initiate* methods set the flow
 * state that later notifications carry.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import android.app.Activity;
import android.content.Context;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.paywall.AdobePayWallHelper;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.adobe.creativesdk.foundation.paywall.ProductPriceDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult;
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class BillingManager {

    protected static final String TAG = "BillingManager";
    /**
     * Receives client errors and newly seen purchases; it is set once in the constructor and
     * cannot be replaced.
     */
    public final BillingUpdatesListener billingUpdateListener;

    protected String appStoreNameForAis;
    protected String nglSource;
    /**
     * The base startConnection sets this only during automation testing, and destroy clears it;
     * both flags are public, so other code may write them too.
     */
    public boolean isServiceConnected;
    public boolean connectionInProgress;

    /**
     * The flow under way; it starts as a new purchase, is switched by the no-argument initiate*
     * methods, and handlePurchase passes it into its notification.
     */
    protected AdobePayWallStateListener.PayWallState payWallState;

    protected PayWallController.AppStoreName appStoreName = PayWallController.AppStoreName.UNKNOWN;

    /**
     * Current purchases keyed by product id, so there is at most one entry per product;
     * updatePurchaseList rebuilds this map and handlePurchase adds to it.
     */
    private final HashMap<String, PurchaseInfo> purchases = new HashMap<>();
    /**
     * Every purchase seen, keyed by product id and cleared only by destroy, so entries survive
     * updatePurchaseList resets; a later purchase for the same product replaces the earlier entry.
     */
    private final HashMap<String, PurchaseInfo> activeInactivePurchases = new HashMap<>();

    protected BillingManager(BillingUpdatesListener listener) {
        this.billingUpdateListener = listener;
        // Default store identifiers; because these fields are protected and not final, a subclass
        // constructor can overwrite them.
        this.payWallState = AdobePayWallStateListener.PayWallState.AppStoreNewPurchase;
        this.appStoreNameForAis = "ANDROID";
        this.nglSource = "ANDROID_APP_STORE";
    }

    /**
     * Instance field initialisers run before the constructor body, so the application context is
     * already set during construction even though it is declared after the constructor.
     */
    protected final Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();

    /**
     * Searches a copy of the current purchases and returns the token of the first one whose
     * product id matches, or null if none does; since the map is keyed by product id, at most one
     * can match.
     */
    protected String getPurchaseTokenForProduct(String productId) {
        for(PurchaseInfo purchaseInfo : getPurchases()) {
            if(purchaseInfo.getProductId().equals(productId)) {
                return purchaseInfo.getPurchaseToken();
            }
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    protected abstract void buildBillingClient();

    protected abstract boolean isBillingClientNull();

    /**
     * Builds a client only when none exists, then always calls startConnection, which decides
     * whether the runnable runs.
     */
    void setUpBillingClientConnection(final Runnable executeOnSetupFinished) {
        if (isBillingClientNull()) {
            buildBillingClient();
        }
        startConnection(executeOnSetupFinished);
    }

    /**
     * Calls buildBillingClient before looking at the result. When the client is non-null and the
     * response code is zero, updatePurchaseHistory takes over the callback. Any other outcome
     * reports the code to the listener and completes the callback with false.
     */
    void onQueryPurchasesFinished(AppStoreBillingResult appStoreBillingResult, final IAdobeGenericCompletionCallback<Boolean> onPurchaseHistoryUpdated) {
        //Buildup and connect to  billing client if required
        buildBillingClient();
        if (!isBillingClientNull() && appStoreBillingResult.getResponseCode() == 0) {
            //Handle valid response
            updatePurchaseHistory(onPurchaseHistoryUpdated);
        } else {
            billingUpdateListener.onBillingClientError(appStoreBillingResult.getResponseCode());
            onPurchaseHistoryUpdated.onCompletion(false);
        }
    }

    protected abstract void updatePurchaseHistory(IAdobeGenericCompletionCallback<Boolean> onPurchaseHistoryUpdated);

    public abstract <T> void initiatePurchaseFlow(Activity activity, AppStoreProductDetails<T> productDetails);
    public abstract <T> void initiateChangePlanFlow(Activity activity, String oldSKU, AppStoreProductDetails<T> newProductDetails, int replacementMode);
    protected abstract void queryProductDetailsAsync(final List<String> productIdList,
                                           final AppStoreProductDetailsResponseListener onResponseReady);
    protected abstract void queryCountryCode(final AppStoreCountryCodeListener listener);

    /**
     * Returns the purchases whose token appears in the list, in list order. Unknown tokens are
     * skipped, and a token listed twice yields its purchase twice: tokens [b, x, b] with only b
     * known give [P(b), P(b)]. Only the current purchases are searched, not the active/inactive
     * table.
     */
    List<PurchaseInfo> getPurchaseInfoFor(List<String> purchaseTokenList) {
        List<PurchaseInfo> result = new ArrayList<>();
        for(String purchaseToken: purchaseTokenList) {
            for(PurchaseInfo purchaseInfo : purchases.values()) {
                if(purchaseInfo.getPurchaseToken().equals(purchaseToken)) {
                    result.add(purchaseInfo);
                }
            }
        }
        return result;
    }

    PayWallController.AppStoreName getAppStoreName() {
        return this.appStoreName;
    }


    /**
     * Returns a fresh list, so callers can iterate or modify it without touching the map; its
     * order follows HashMap iteration and is not stable.
     */
    List<PurchaseInfo> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    ArrayList<PurchaseInfo> getActiveInactivePurchases() {
        return new ArrayList<>(activeInactivePurchases.values());
    }

    /**
     * Only adds or replaces entries, so products missing from this list keep their earlier
     * entries; product details are left null on each new PurchaseInfo.
     */
    protected void updateActiveInactivePurchases(List<AppStorePurchase> appStorePurchaseList) {
        for(AppStorePurchase item: appStorePurchaseList) {
           activeInactivePurchases.put(item.getProductId(), new PurchaseInfo(item, null));
        }
    }

    protected abstract void queryPurchases(AppStorePurchaseHistoryResponseListener listener);


    /**
     * Without a client or a connection, the runnable is handed to setUpBillingClientConnection and
     * runs only if the connection step runs it; in the base startConnection that happens only
     * under automation testing.
     */
    protected void executeServiceRequest(final Runnable runnable) {
        if (!isBillingClientNull() && isServiceConnected)
            runnable.run();
        else {
            //Buildup and connect to  billing client if required
            setUpBillingClientConnection(runnable);
        }
    }

    /**
     * Without a client, the listener gets error code 2 and the stored purchases stay as they were.
     * Otherwise the current purchases are replaced wholesale by this list, and the same items are
     * merged into the active/inactive table; if the list repeats a product id, the last item wins.
     */
    protected void updatePurchaseList(List<AppStorePurchase> purchasesList) {
        if (isBillingClientNull()) {
            billingUpdateListener.onBillingClientError(2);
            return;
        }

        purchases.clear();
        for (AppStorePurchase item : purchasesList) {
            purchases.put(item.getProductId(), new PurchaseInfo(item, null));
            // also add to active inactive table
            activeInactivePurchases.put(item.getProductId(), new PurchaseInfo(item, null));
        }
    }

    /**
     * Under automation testing it marks the service connected, runs the optional callback and
     * returns true; otherwise it returns false without running the callback. connectionInProgress
     * is cleared only after the callback returns, so code inside the callback still sees its
     * earlier value.
     */
    protected boolean startConnection(Runnable executeOnSetupFinished) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            isServiceConnected = true;
            if (executeOnSetupFinished != null) {
                executeOnSetupFinished.run();
            }
            connectionInProgress = false;
            return true;
        }
        return false;
    }

    boolean isServiceConnected() {
        return isServiceConnected;
    }


    /**
     * Drops the connection flag and both purchase tables; the returned value only says whether
     * automation testing is in progress, not whether anything was released.
     */
    protected boolean destroy() {
        isServiceConnected = false;
        purchases.clear();
        activeInactivePurchases.clear();

        return AdobePayWallHelper.getInstance().isAutomationTestingInProgress();
    }

    /**
     * Overloads without arguments that only record the flow type; notifications sent afterwards,
     * including those from handlePurchase, report this state.
     */
    protected void initiatePurchaseFlow()
    {
        payWallState = AdobePayWallStateListener.PayWallState.AppStoreNewPurchase;
    }

    protected void initiateChangePlanFlow()
    {
        payWallState = AdobePayWallStateListener.PayWallState.AppStoreChangePlan;

    }

    /**
     * When the product id is not yet stored, this sends an onSuccess notification and calls
     * onPurchasesUpdated; a repeat for the same product just replaces the stored entry silently.
     * Either way the new PurchaseInfo ends up in the map, so handling two purchases for product
     * "a" notifies once.
     */
    protected void handlePurchase(PurchaseInfo purchaseInfo) {
        if(!purchases.containsKey(purchaseInfo.getProductId())) {
            notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onSuccess,
                    null, purchaseInfo.getProductId(), purchaseInfo, 0);
            billingUpdateListener.onPurchasesUpdated(purchaseInfo);
        } else {
            //Update existing
            purchases.remove(purchaseInfo.getProductId());
        }
        purchases.put(purchaseInfo.getProductId(), purchaseInfo);
    }

    protected String getAppStoreNameForAIS() {
        return appStoreNameForAis;
    }

    protected String getNGLSource() {
        return nglSource;
    }

    /**
     * Method to notify the <code>AdobePayWallStateListener callbacks</code>
     * @param payWallState PayWallStateListener component state
     * @param payWallStateProgress PayWallStateListener component state ie onStart, onSuccess etc
     * @param fromProductId Old product Id
     * @param toProductId The product Id whose details have to be displayed to the user
     * @param purchaseInfo AppStore Purchase details if any
     * @param errorCode error code reported for the onError progress
     */
    protected void notifyPayWallStateListener(AdobePayWallStateListener.PayWallState payWallState, AdobePayWallStateListener.PayWallStateProgress payWallStateProgress,
                                              String fromProductId, String toProductId, PurchaseInfo purchaseInfo, int errorCode) {

        // Nothing is sent when no price details are known for toProductId, so events for such
        // products are dropped.
        ProductPriceDetails productPriceDetails = AdobePayWallHelper.getInstance().getProductPriceDetailsIfPresentNotForClientApp(toProductId);

        if(productPriceDetails != null) {
            long currentTimeMillis = System.currentTimeMillis();

            // Base parameters are built first; any state other than the two handled below keeps
            // them, because the switch has no default branch.
            AdobePayWallStateListener.PayWallStateParameters myPayWallStateParams = AdobePayWallStateListener.PayWallStateParametersBuilder.build(
                    AdobePayWallStateListener.DataSource.APP_STORE, payWallState, getAppStoreNameForAIS(),
                    currentTimeMillis);

            switch (payWallState) {
                case AppStoreNewPurchase:
                    myPayWallStateParams = newPurchasePayWallStateParams(myPayWallStateParams, payWallStateProgress, toProductId, productPriceDetails, purchaseInfo, errorCode);
                    break;
                case AppStoreChangePlan:
                    myPayWallStateParams = changePlanPayWallStateParams(myPayWallStateParams, payWallStateProgress, toProductId, fromProductId, productPriceDetails, purchaseInfo, errorCode);
                    break;
            }
            AdobePayWallHelper.getInstance().notifyPayWallStateListenerApiNotForClientApp(AdobePayWallStateListener.DataSource.APP_STORE,
                    payWallState, payWallStateProgress, myPayWallStateParams);
        }

   }

    /**
     * Picks the parameter variant from the progress value, and onSuccess also needs a non-null
     * purchaseInfo; any progress that matches no branch, including onSuccess without purchaseInfo,
     * returns the base parameters unchanged.
     */
    private AdobePayWallStateListener.PayWallStateParameters newPurchasePayWallStateParams(AdobePayWallStateListener.PayWallStateParameters payWallStateParams, AdobePayWallStateListener.PayWallStateProgress payWallStateProgress,
                                                                           String toProductId, ProductPriceDetails productPriceDetails, PurchaseInfo purchaseInfo, int errorCode) {

        AdobePayWallStateListener.PayWallStateParameters myPayWallStateParams = payWallStateParams;
        if(payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onStart) {
            myPayWallStateParams = payWallStateParams.forAppStoreNewPurchase(toProductId, productPriceDetails);
        } else if(purchaseInfo != null && payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onSuccess) {
            myPayWallStateParams = payWallStateParams.forAppStoreNewPurchaseDone(toProductId,  productPriceDetails, purchaseInfo);
        } else if(payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onCancelled) {
            myPayWallStateParams = payWallStateParams.forAppStoreNewPurchaseCancelled(toProductId, productPriceDetails);
        } else if(payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onError) {
            myPayWallStateParams = payWallStateParams.forAppStoreNewPurchaseError(toProductId,  productPriceDetails, errorCode);
        }
        return myPayWallStateParams;
    }

    /**
     * Works like the new-purchase case, but every branch also requires fromProductId, so a null
     * fromProductId returns the base parameters for any progress.
     */
    private AdobePayWallStateListener.PayWallStateParameters changePlanPayWallStateParams(AdobePayWallStateListener.PayWallStateParameters payWallStateParams, AdobePayWallStateListener.PayWallStateProgress payWallStateProgress,
                                                                           String toProductId, String fromProductId, ProductPriceDetails productPriceDetails, PurchaseInfo purchaseInfo, int errorCode) {
        AdobePayWallStateListener.PayWallStateParameters myPayWallStateParams = payWallStateParams;
        if(fromProductId != null && payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onStart) {
            myPayWallStateParams = payWallStateParams.forAppStoreChangePlan(fromProductId, toProductId, productPriceDetails);
        } else if(purchaseInfo != null && fromProductId != null && payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onSuccess) {
            myPayWallStateParams = payWallStateParams.forAppStoreChangePlanDone(fromProductId, toProductId, productPriceDetails, purchaseInfo);
        } else if(fromProductId != null && payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onCancelled) {
            myPayWallStateParams = payWallStateParams.forAppStoreChangePlanCancelled(fromProductId, toProductId, productPriceDetails);
        } else if(fromProductId != null && payWallStateProgress == AdobePayWallStateListener.PayWallStateProgress.onError) {
            myPayWallStateParams = payWallStateParams.forAppStoreChangePlanError(fromProductId, toProductId, productPriceDetails, errorCode);
        }
        return myPayWallStateParams;
    }


    /**
     * Interface to be implemented by the classes calling BillingManager
     */
    public interface BillingUpdatesListener {

        /**
         * Called when the billing client has been set up successfully
         *
         * @param appStoreName is the AppStore name of the user's device
         * @param callbacks is the list of callbacks for reporting the billing setup result
         */
        void onBillingClientSetupFinished(final Set<PayWallController.AppStoreName> appStoreName,
                                          final List<IAdobeGenericCompletionCallback<AppStoreSetUpResult>> callbacks);

        /**
         * The purchase completed successfully
         *
         * @param purchaseInfo is the purchase that was completed.
         */
        void onPurchasesUpdated(PurchaseInfo purchaseInfo);

        /**
         * The purchase was canceled
         */
        void onPurchaseCancelled();

        /**
         * The purchase was unsuccessful
         *
         * @param payWallStateProgress is the status of the purchase
         * @param message contains the error message in case of unsuccessful purchase.
         */
        void onPurchaseError(int payWallStateProgress, String message);

        /**
         * The billing client is unavailable
         *
         * @param errorCode represents the billing error
         */
        void onBillingClientError(int errorCode);
    }


}
