/*
 * Adapts the Samsung IAP helper to the BillingManager contract: connection checks, product-detail
 * lookup, owned-product queries and payments, with every Samsung error code translated into an
 * AppStoreError code. Two pieces of state link the asynchronous calls. queryPurchases caches
 * purchaseList and subscriptionPurchaseResult, which updatePurchaseHistory reads later.
 * initiatePurchaseFlow stores productDetailsToBePurchased, which the onPayment callback reads.
 * When automation testing is in progress, most paths skip the helper and answer from the test
 * case's canned data.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.samsung;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.paywall.AdobePayWallHelper;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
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
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnPaymentListener so that it can pass itself to startPayment; the outcome of a
 * payment therefore arrives in onPayment.
 */
public class SamsungBillingManager extends BillingManager implements OnPaymentListener {

    /**
     * Sent with every startPayment call and compared in handlePurchaseSuccess; a returned purchase
     * carrying any other pass-through value is only logged and is not handled.
     */
    private static final String PASS_THROUGH_PARAM = "TEMP_PASS_THROUGH";
    /**
     * Stays null until buildBillingClient runs, and destroy sets it back to null after disposing
     * it.
     */
    private IapHelper billingClient;
    /**
     * Test mode for debuggable builds, production mode otherwise
     */
    private HelperDefine.OperationMode operationMode = (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? HelperDefine.OperationMode.OPERATION_MODE_TEST : HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    /**
     * Holds the purchases from the most recent owned-list query. Each query replaces it with a new
     * list, and the no-account path sets it to an empty list.
     */
    private List<AppStorePurchase> purchaseList;
    /**
     * Holds the raw Samsung error code from the most recent owned-list query. Its default is 0,
     * which updatePurchaseHistory treats as success.
     */
    private int subscriptionPurchaseResult;
    private final AppStoreObjectConverter<ProductVo, PurchaseVo> appStoreObjectConverter;
    /**
     * Set just before a payment starts; onPayment reads it for the item id and for product
     * conversion.
     */
    private ProductVo productDetailsToBePurchased;

    /**
     * A null operationMode keeps the field's default, which is test mode in debuggable builds. The
     * last three fields belong to the base class and identify this store.
     */
    public SamsungBillingManager(BillingUpdatesListener billingUpdateListener, PayWallController.AppStoreName appStoreName, AppStoreObjectConverter<ProductVo, PurchaseVo> appStoreObjectConverter, HelperDefine.OperationMode operationMode) {
        super(billingUpdateListener);
        this.appStoreObjectConverter = appStoreObjectConverter;
        if (operationMode != null)
            this.operationMode = operationMode;
        this.appStoreName = appStoreName;
        this.appStoreNameForAis = "SAMSUNG";
        this.nglSource = "SAMSUNG_MOBILE_APP_STORE";
    }

    /**
     * Result of startPayment: 0 is success, 1 is a user cancel, anything else is an error.
     */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {

        // A null errorVo produces no callback and no state notification.
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                handlePurchaseSuccess(purchaseVo);
            } else {
                // The state listener receives "unknown" when no product is recorded, while the
                // error listener receives an empty string.
                if (errorVo.getErrorCode() == 1) {
                    notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onCancelled, null, productDetailsToBePurchased != null ? productDetailsToBePurchased.getItemId() : "unknown", null, 0);
                    billingUpdateListener.onPurchaseCancelled();
                } else {
                    notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onError, null, productDetailsToBePurchased != null ? productDetailsToBePurchased.getItemId() : "unknown", null, errorVo.getErrorCode());
                    // The raw code is translated before it is reported; for example, Samsung -1008
                    // becomes 12 (AppStoreNetworkError).
                    billingUpdateListener.onPurchaseError(mapToAppStoreBillingResult(errorVo.getErrorCode()), productDetailsToBePurchased != null ? productDetailsToBePurchased.getItemId() : "");
                }

            }
        }
    }

    @Override
    protected boolean isBillingClientNull() {
        // During automation testing the client is reported as present, so base-class checks
        // continue even though no real helper was built.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress())
            return false;
        return billingClient == null;
    }


    @Override
    protected void updatePurchaseHistory(IAdobeGenericCompletionCallback<Boolean> completionCallback) {

        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
            // Canned Samsung purchases from the test case are converted with product type "subs".
            updatePurchaseList(appStoreObjectConverter.toAppStorePurchaseList(payWallAutomationTestCase.getPurchasesListForSamsung(), "subs"));
            completionCallback.onCompletion(true);
        } else if (subscriptionPurchaseResult == 0 && purchaseList != null) {
            updatePurchaseList(purchaseList);
            completionCallback.onCompletion(true);
        } else {
            billingUpdateListener.onBillingClientError(mapToAppStoreBillingResult(subscriptionPurchaseResult));
            completionCallback.onCompletion(false);
        }
    }

    @Override
    protected void buildBillingClient() {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress())
            return;
        // Builds a new helper whenever the service is not marked connected or no client exists,
        // and applies the operation mode each time.
        if (!isServiceConnected || isBillingClientNull()) {
            billingClient = IapHelper.getInstance(context);
            billingClient.setOperationMode(operationMode);
        }
    }

    @Override
    protected boolean startConnection(Runnable postServiceConnectedRunnable) {
        // A true result from the base class ends the call here with true; otherwise this method
        // decides connectivity itself and always returns false.
        if (super.startConnection(postServiceConnectedRunnable))
            return true;
        // A result of 0 from checkAppsPackage counts as connected, and the follow-up runnable then
        // runs synchronously on the calling thread.
        if (HelperUtil.checkAppsPackage(context) == 0) {
            isServiceConnected = true;
            if (postServiceConnectedRunnable != null)
                postServiceConnectedRunnable.run();
        } else {
            isServiceConnected = false;
            // Reports AppStoreBillingUnavailable (3) directly, without passing through the Samsung
            // code mapping.
            billingUpdateListener.onBillingClientError(AppStoreError.AppStoreBillingUnavailable.getCode());
        }
        return false;
    }

    /**
     * Queries subscriptions, and in-app products too when configured.
     * Without a signed-in Samsung account the purchase history is reported as empty.
     */
    @Override
    protected void queryPurchases(AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            mockAutomationCallbacks(purchaseHistoryResponseListener);
        } else if (samsungAccountSignedIn(context)) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    // Checks the purchased subscription IDs
                    boolean ub = context.getResources().getBoolean(R.bool.include_consumable_products_purchase_history);
                    String pt = "subscription";
                    if (ub)
                        pt = "all";
                    billingClient.getOwnedList(pt, new OnGetOwnedListListener() {
                        @Override
                        public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProductVos) {
                            convertOwnedProductVosToAppStorePurchases(ownedProductVos, purchaseHistoryResponseListener, errorVo);
                        }
                    });
                }
            });
        } else {
            //Handled NeedSaLogin Error for Samsung
            AdobeLogger.log(Level.ERROR, TAG, "PayWall ERROR OCCURRED!! " + "IAP_ERROR_NEED_SA_LOGIN");
            purchaseList = new ArrayList<>();
            // Reports code 0, which is success, with an empty list. A later updatePurchaseHistory
            // then succeeds with no purchases as long as subscriptionPurchaseResult is still 0.
            purchaseHistoryResponseListener.onPurchaseHistoryResponse(new AppStoreBillingResult(mapToAppStoreBillingResult(0), "No account signed In"), purchaseList);
        }

    }

    @Override
    protected void queryProductDetailsAsync(List<String> productIds, AppStoreProductDetailsResponseListener listener) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            listener.onAppStoreProductDetailsResponse(new AppStoreBillingResult(0, "ok"), AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getAppStoreProductDetailsList());
        } else {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    final StringBuilder skuCodes = new StringBuilder();
                    // Product ids are sent as one comma-separated string; for example, ["a","b"]
                    // becomes "a, b".
                    skuCodes.append(TextUtils.join(", ", productIds));

                    billingClient.getProductsDetails(skuCodes.toString(), new OnGetProductsDetailsListener() {
                        @Override
                        public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productVos) {
                            // A null product list reaches the listener as an empty list, while the
                            // mapped error code and the error string are passed through unchanged.
                            listener.onAppStoreProductDetailsResponse(new AppStoreBillingResult(mapToAppStoreBillingResult(errorVo.getErrorCode()), errorVo.getErrorString()), productVos != null ? appStoreObjectConverter.toAppStoreProductDetailsList(productVos) : Collections.emptyList());
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void queryCountryCode(AppStoreCountryCodeListener listener) {
        // Always reports AppStoreFeatureNotSupported (-2) together with a null country code.
        listener.onAppStoreCountryCodeResponse(new AppStoreBillingResult(AppStoreError.AppStoreFeatureNotSupported.getCode(), "country code feature is not supported yet"), null);
    }


    @Override
    public <T> void initiatePurchaseFlow(Activity activity, AppStoreProductDetails<T> appStoreProductDetails) {

        super.initiatePurchaseFlow();

        // A store object that is not a ProductVo, including a null one, fails at once with
        // AppStoreItemUnavailable (4) and the product id, and no state notification is sent.
        if (!(appStoreProductDetails.getAppStoreSpecificObject() instanceof ProductVo)) {
            billingUpdateListener.onPurchaseError(AppStoreError.AppStoreItemUnavailable.getCode(), appStoreProductDetails.getProductId());
            return;
        }

        // Test mode releases any client, marks the canned history as non-empty so that later
        // queries return a purchase, and simulates a successful payment using the first canned
        // Samsung purchase.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
            destroy();
            payWallAutomationTestCase.setPurchaseHistoryToBeNonEmpty(true);
            productDetailsToBePurchased = (ProductVo) appStoreProductDetails.getAppStoreSpecificObject();
            ErrorVo errorVo = new ErrorVo();
            errorVo.setError(0, "ok");
            onPayment(errorVo, (PurchaseVo) payWallAutomationTestCase.getPurchasesListForSamsung().get(0));
        } else {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    if (appStoreProductDetails.getAppStoreSpecificObject() != null) {

                        productDetailsToBePurchased = (ProductVo) appStoreProductDetails.getAppStoreSpecificObject();
                        // The onStart notification is sent before the payment request so that
                        // listeners see the start before any result.
                        notifyPayWallStateListener(payWallState, AdobePayWallStateListener.PayWallStateProgress.onStart, null, productDetailsToBePurchased.getItemId(), null, 0);
                        billingClient.startPayment(productDetailsToBePurchased.getItemId(), PASS_THROUGH_PARAM, true, SamsungBillingManager.this);
                    }
                }
            });
        }

    }

    @Override
    public <T> void initiateChangePlanFlow(Activity activity, String oldItemId, AppStoreProductDetails<T> productDetailsToBeUpgraded, int prorationMode) {
        super.initiateChangePlanFlow();

        // Plan changes are not supported for this store; every call reports
        // AppStoreFeatureNotSupported (-2).
        billingUpdateListener.onBillingClientError(AppStoreError.AppStoreFeatureNotSupported.getCode());
    }

    @Override
    protected boolean destroy() {
        // When the base class returns true, the helper is left undisposed; otherwise the helper is
        // disposed, its reference is cleared, and the method returns false.
        if (super.destroy())
            return true;
        if (!isBillingClientNull()) {
            billingClient.dispose();
            billingClient = null;
        }
        return false;
    }

    /**
     * Pairs the purchase with its product details so that the base class can process them as one
     * PurchaseInfo.
     */
    private void handlePurchase(AppStorePurchase appStorePurchase, AppStoreProductDetails<ProductVo> appStoreProductDetails) {
        handlePurchase(new PurchaseInfo(appStorePurchase, appStoreProductDetails));
    }

    private boolean samsungAccountSignedIn(Context context) {

        // The user counts as signed in when at least one account of this type exists on the
        // device.
        return AccountManager.get(context).getAccountsByType("com.osp.app.signin").length > 0;

    }

    /**
     * Builds at most one purchase from the test case's JSON, token and SKU, and always reports
     * code 0.
     */
    private void mockAutomationCallbacks(AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        List<AppStorePurchase> purchaseList = new ArrayList<>();
        AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
        if (payWallAutomationTestCase.isPurchaseHistoryToBeNonEmpty())
            purchaseList.add(AppStorePurchase.AppStorePurchaseBuilder.getInstance(payWallAutomationTestCase.getOriginalJson(), payWallAutomationTestCase.getPurchaseToken(), payWallAutomationTestCase.getSku()).build());
        purchaseHistoryResponseListener.onPurchaseHistoryResponse(new AppStoreBillingResult(0, "ok"), purchaseList);
    }

    private void convertOwnedProductVosToAppStorePurchases(ArrayList<OwnedProductVo> ownedProductVos, AppStorePurchaseHistoryResponseListener purchaseHistoryResponseListener, ErrorVo errorVo) {
        List<AppStorePurchase> appStorePurchases = new ArrayList<>();
        // The cached list is rebuilt in parallel with the list returned to the listener, from the
        // same purchase objects, so that updatePurchaseHistory can reuse them.
        purchaseList = new ArrayList<>();
        // The raw code is stored before any conversion, so a failed query also replaces the
        // earlier result.
        subscriptionPurchaseResult = errorVo.getErrorCode();
        if (ownedProductVos != null) {
            for (OwnedProductVo ownedProductVo : ownedProductVos) {
                // A Samsung type of "item" becomes "inapp"; any other type becomes "subs".
                AppStorePurchase appStorePurchase = AppStorePurchase.AppStorePurchaseBuilder.getInstance(ownedProductVo.getJsonString(), ownedProductVo.getPurchaseId(), ownedProductVo.getItemId()).withProductType(ownedProductVo.getType().equals("item") ? "inapp" : "subs").build();
                appStorePurchases.add(appStorePurchase);
                purchaseList.add(appStorePurchase);
            }
        }
        purchaseHistoryResponseListener.onPurchaseHistoryResponse(new AppStoreBillingResult(mapToAppStoreBillingResult(errorVo.getErrorCode()), errorVo.getErrorString()), appStorePurchases);
    }

    private void handlePurchaseSuccess(PurchaseVo purchaseVo) {
        // A purchase is handled only when both the product and the purchase exist and the
        // pass-through value is non-null and matches; a null pass-through value is dropped without
        // logging.
        if (productDetailsToBePurchased != null && purchaseVo != null) {
            if (purchaseVo.getPassThroughParam() != null) {
                if (PASS_THROUGH_PARAM.equals(purchaseVo.getPassThroughParam()))
                    handlePurchase(appStoreObjectConverter.toAppStorePurchase(purchaseVo, "subs"), appStoreObjectConverter.toAppStoreProductDetails(productDetailsToBePurchased));
                else {
                    AdobeLogger.log(Level.DEBUG, TAG, "PASS_THROUGH_PARAM is mismatched");
                }
            }
        } else {
            AdobeLogger.log(Level.DEBUG, TAG, "purchaseVo: " + "null");
        }
    }


    // Maps Samsung IAP error codes to AppStoreError codes
    private int mapToAppStoreBillingResult(int errorCode) {
        // Translates Samsung codes into the AppStoreError numbering. For example, -1003 becomes 7
        // (AppStoreItemAlreadyOwned), and both -1005 and -1007 become 4. 0 and 1 pass through
        // unchanged, and any unlisted code, such as -1009, becomes 6 (AppStoreError).
        switch (errorCode) {
            case -1014:
                return 9;
            case -1013:
            case -1012: {
                return AppStoreError.AppStoreFeatureNotSupported.getCode();
            }
            case -1011:
            case -1010: {
                return AppStoreError.AppStoreServiceUnavailable.getCode();
            }
            case -1005: {
                return AppStoreError.AppStoreItemUnavailable.getCode();
            }
            case -1004: {
                return AppStoreError.AppStoreDeveloperError.getCode();
            }
            case -1003: {
                return AppStoreError.AppStoreItemAlreadyOwned.getCode();
            }
            case -1001: {
                return AppStoreError.AppStoreBillingUnavailable.getCode();
            }
            case -1008: {
                return AppStoreError.AppStoreNetworkError.getCode();
            }
            case -1007: {
                return AppStoreError.AppStoreItemUnavailable.getCode();
            }
            case 0: {
                return 0;
            }
            case 1: {
                return AppStoreError.AppStoreUserCanceled.getCode();
            }
            default:
                return AppStoreError.AppStoreError.getCode();
        }

    }


}
