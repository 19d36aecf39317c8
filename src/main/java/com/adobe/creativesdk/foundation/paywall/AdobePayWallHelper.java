/*
 * Public entry point for paywall and in-app purchase work, held as one shared instance. Each
 * request method stores the caller's callbacks in fields of that instance and then forwards the
 * work to the PayWallController singleton. Package-private getters expose those stored callbacks
 * to other classes in the package. When the automation-testing flag is on, product IDs and the SKU
 * to buy are taken from the test case instead of the caller's arguments. App store errors from the
 * query methods are wrapped into PayWallException before they reach the caller's error callback.
 */
package com.adobe.creativesdk.foundation.paywall;

import android.app.Activity;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeAccessProfileQueryParams;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.ais.AdobeAppStoreIntegrationSession;
import com.adobe.creativesdk.foundation.paywall.appstore.AdobePayWallAutomationTestCase;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreException;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallError;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallException;
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener;

import java.util.EnumSet;
import java.util.List;

/**
 * Singleton class for handling products pay for them using In-app purchase.
 */
public class AdobePayWallHelper {

    public enum ProductDetailsSource {
        AIS,
        APP_STORE
    }

    private static final String TAG = AdobePayWallHelper.class.getSimpleName();

    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance always
     * returns this one object and every caller shares the callback fields below.
     */
    private static final AdobePayWallHelper instance = new AdobePayWallHelper();

    /**
     * Only stored and returned here. Its setter and getter are the only code that touches it.
     */
    private boolean appStoreNotAvailableForAutomation;
    /**
     * While true, requestProductData and the four-argument makePaymentFor ignore the caller's
     * product IDs and use the values from payWallAutomationTestCase.
     */
    private boolean automationTestingInProgress;
    /**
     * May stay null until getPayWallAutomationTestCase is first called. That call creates a
     * default instance and keeps it.
     */
    private AdobePayWallAutomationTestCase payWallAutomationTestCase;
    /**
     * A single slot, so each requestProductData call replaces the previous caller's callback.
     * clearCallbacks resets it to null.
     */
    private IAdobeGenericCompletionCallback<ProductDetailsOnDemand> productDetailsCallback;

    /**
     * Callback which returns the pay wall data once payment related processing completes.
     */
    private IAdobeGenericCompletionCallback<PayWallData> payWallDataCallback;
    /** Error callback used for payment and plan change requests. */
    private IAdobeGenericErrorCallback<AdobeCSDKException> paymentErrorCallback;

    /**
     * Only used for Listening to PayWall data related events. (Eg. Showing and hiding loading spinner).
     */
    private AdobePayWallStateListener payWallStateListener;
    /**
     * Error callback used when end to end request process happening to setup pay wall.
     */
    private IAdobeGenericErrorCallback<AdobeCSDKException> payWallSetUpErrorCallback;
    /**
     * Holds at most one listener. NGLTriggeredPayWallProcess.onPurchaseWorkFlowReceived calls it
     * instead of fetching the AIS catalog while it is set.
     */
    private NGLTriggeredPayWallListener nGLTriggeredPayWallListener;

    public interface NGLTriggeredPayWallListener {
        void nglTriggeredPayWall();
    }

    public static AdobePayWallHelper getInstance() {
        return instance;
    }

    private AdobePayWallHelper() {
    }

    /**
     * Requests product details for the given product IDs.
     *
     * @param queriedProductIds A list of products ids of which product details required.
     * @param productDetailsCallback      A successful callback which returns list of product details. id, title,
     *                                    price etc.
     * @param errorCallback         An error callback which returns any error.
     */
    public void requestProductData(final List<String> queriedProductIds,
                            IAdobeGenericCompletionCallback<ProductDetailsOnDemand> productDetailsCallback,
                            IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        // With automation on, queriedProductIds is ignored entirely, even if it is null or empty.
        // The test case's list is used instead.
        final List<String> productIds = isAutomationTestingInProgress() ?
                getPayWallAutomationTestCase().getTestProductIds() : queriedProductIds;
        // Both callbacks are stored before the controller's workflow starts, and they overwrite
        // any earlier request's callbacks.
        setProductDetailsCallback(productDetailsCallback);
        setPayWallSetUpErrorCallback(errorCallback);
        PayWallController.getInstance().setQueriedProductIds(productIds);
        PayWallController.getInstance().checkAndProcessWorkFlow(null, true);
    }

    /**
     * Writes personalizedOffer into the global PaywallConfig before delegating. Nothing here
     * resets it, so the value stays for later calls that use the other overload.
     */
    public void makePaymentFor(Activity activity, String productId, boolean isPayWallTriggerByUser, boolean personalizedOffer,
                        IAdobeGenericCompletionCallback<PayWallData> payWallDataCallback,
                        IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        PaywallConfig.INSTANCE.setPersonalizedOffer(personalizedOffer);
        makePaymentFor(activity, productId, isPayWallTriggerByUser, payWallDataCallback, errorCallback);
    }

    /**
     * Starts the purchase of the given product.
     *
     * @param activity The current calling activity context.
     */
    public void makePaymentFor(Activity activity, String productId, boolean isPayWallTriggerByUser,
                        IAdobeGenericCompletionCallback<PayWallData> payWallDataCallback,
                        final IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        // With automation on, the test case's product replaces productId, so the caller's SKU is
        // not used.
        final String skuToBePurchased = isAutomationTestingInProgress() ?
                getPayWallAutomationTestCase().getTestProductForPurchase() : productId;
        // The payment and plan-change paths share these two slots. A later makePaymentFor or
        // changePlan call replaces the callbacks of one still in progress.
        setPayWallDataCallback(payWallDataCallback);
        setPaymentErrorCallback(errorCallback);

        PayWallController.getInstance().makePaymentFor(activity, skuToBePurchased, isPayWallTriggerByUser);
    }

    /**
     * The product being replaced is not passed in. It is read from the controller's current
     * purchased product ID, and prorationMode is forwarded unchanged. Unlike makePaymentFor, there
     * is no automation substitution here.
     */
    public void changePlan(Activity activity,
                           String newProductId,
                           int prorationMode,
                           IAdobeGenericCompletionCallback<PayWallData> payWallDataCallback,
                           IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        setPayWallDataCallback(payWallDataCallback);
        setPaymentErrorCallback(errorCallback);

        PayWallController.getInstance()
                .changePlan(activity,
                            PayWallController.getInstance().getCurrentPurchasedProductId(),
                            newProductId,
                            prorationMode);
    }

    public void requestActiveProductsDetail(IAdobeGenericCompletionCallback<List<PurchaseInfo>> activePurchaseHistoryCallback,
                                     final IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback){

        // Queries only the single store named by AdobeCSDKFoundation.getAppStoreName(), wrapped as
        // a one-element EnumSet. The success callback is passed through untouched.
        PayWallController.getInstance().requestActiveProductsDetail(
                EnumSet.of(AdobeCSDKFoundation.getAppStoreName()),
                activePurchaseHistoryCallback, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
            @Override
            public void onError(AdobeCSDKException e) {
                // An AppStoreException becomes a PayWallException of type ErrorFromAppStore that
                // keeps the original error code. Its message is built as "errorCode : NAME
                // description : TEXT", where NAME is the error code's enum name. Any other
                // exception type yields null here and is forwarded unchanged.
                PayWallException payWallException =
                        e instanceof AppStoreException ?
                                new PayWallException(PayWallError.ErrorFromAppStore,
                                        ((AppStoreException) e).getErrorCode(),
                                        "errorCode : " +  ((AppStoreException) e).getErrorCode().name()+
                                                " description : " + ((AppStoreException) e).getDescription(), null)

                                        : null;

                // errorCallback is called without a null check, so it must be non-null whenever an
                // error can arrive.
                errorCallback.onError(payWallException!=null ? payWallException :e);
            }
        });
    }

    public void requestCountryCode(IAdobeGenericCompletionCallback<String> countryCodeCallBack,
                            final IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {

        // The country code goes straight to countryCodeCallBack. Only errors pass through the same
        // AppStoreException wrapping used by requestActiveProductsDetail.
        PayWallController.getInstance().queryCountryCode(countryCodeCallBack,e ->  {

                        PayWallException payWallException =
                                e instanceof AppStoreException ?
                                        new PayWallException(PayWallError.ErrorFromAppStore,
                                                ((AppStoreException) e).getErrorCode(),
                                                "errorCode : " +  ((AppStoreException) e).getErrorCode().name()+
                                                        " description : " + ((AppStoreException) e).getDescription(), null)

                                                : null;

                        errorCallback.onError(payWallException!=null ? payWallException :e);
                    });
    }

    /**
     * Queries active products from the given AppStores for providing to the client app.
     * @param appStoreNames  AppStores from which product details are to be queried
     * @param activePurchaseHistoryCallback  Returns the active purchases
     * @param errorCallback  If Appstore failures
     */
    public void requestActiveProductsDetail(EnumSet<PayWallController.AppStoreName> appStoreNames,
                                           IAdobeGenericCompletionCallback<List<PurchaseInfo>> activePurchaseHistoryCallback,
                                           final IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback){

        // Same as the single-store overload, except the caller chooses which stores are queried.
        PayWallController.getInstance().requestActiveProductsDetail(
                appStoreNames,
                activePurchaseHistoryCallback, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                    @Override
                    public void onError(AdobeCSDKException e) {
                        PayWallException payWallException =
                                e instanceof AppStoreException ?
                                        new PayWallException(PayWallError.ErrorFromAppStore,
                                                ((AppStoreException) e).getErrorCode(),
                                                "errorCode : " +  ((AppStoreException) e).getErrorCode().name()+
                                                        " description : " + ((AppStoreException) e).getDescription(), null)

                                                : null;

                        errorCallback.onError(payWallException!=null ? payWallException :e);
                    }
                });
    }

    /**
     * Unlike makePaymentFor, these callbacks are handed directly to the controller and are not
     * stored in payWallDataCallback or paymentErrorCallback.
     */
    public void restorePurchase(IAdobeGenericCompletionCallback<PayWallData> payWallDataCallback,
                         IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback){
        PayWallController.getInstance().restorePurchases(payWallDataCallback, errorCallback);
    }

    public void userCancelledAdobeChangeID() {
        PayWallController.getInstance().userCancelledAdobeChangeID();
    }

    public void onBackPressed() {
        PayWallController.getInstance().onBackPressed();
    }

    /**
     * Only one listener is kept, so registering again replaces the previous one.
     */
    public void registerNGLTriggeredPayWallListener(NGLTriggeredPayWallListener nGLTriggeredPayWallListener) {
        this.nGLTriggeredPayWallListener = nGLTriggeredPayWallListener;
    }

    public void unRegisterNGLTriggeredPayWallListener() {
        this.nGLTriggeredPayWallListener = null;
    }

    public void markUserTriggeredPayWall(boolean isPayWallTriggerByUser){
        PayWallController.getInstance().markUserTriggeredPayWall(isPayWallTriggerByUser);
    }

    /**
     * A pass-through. The callbacks are not stored in the helper's fields.
     */
    public void getAppStoreProductDetails(final List<String> productIds,
                                   final IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> productsCallBack,
                                   IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback){

        PayWallController.getInstance().getAppStoreProductDetails(productIds, productsCallBack, errorCallback);
    }

    public void getActiveInactivePurchaseHistory(IAdobeGenericCompletionCallback<List<PurchaseInfo>> activeInActivePurchaseCallBack,
                                          IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback){
        PayWallController.getInstance().getActiveInactivePurchaseHistory(activeInActivePurchaseCallBack, errorCallback);
    }

    public void forceRefreshUserProfile(IAdobeGenericCompletionCallback<AdobeNGLProfileResult> nglProfileResultCallback,
                                 IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        // Passes null query parameters and leaves their handling to the three-argument overload's
        // callee.
        forceRefreshUserProfile(null, nglProfileResultCallback, errorCallback);
    }

    public void forceRefreshUserProfile(AdobeAccessProfileQueryParams profileQueryParams,
                                 IAdobeGenericCompletionCallback<AdobeNGLProfileResult> nglProfileResultCallback,
                                 IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        PayWallController.getInstance().forceRefreshUserProfile(profileQueryParams, nglProfileResultCallback, errorCallback);
    }
    
    public void developerApiToFailAISClaim(boolean shouldForceFail){

        // Sets the flag on the shared AIS session, so it affects every later claim through that
        // session until it is set back to false.
        AdobeAppStoreIntegrationSession.getSharedSession().setForceFailClaim(shouldForceFail);
    }

    /**
     * Only one listener is kept. notifyPayWallStateListenerApiNotForClientApp does nothing while
     * this is null.
     */
    public void registerPayWallStateListener(AdobePayWallStateListener payWallStateListener){
        this.payWallStateListener = payWallStateListener;
    }

    public void unRegisterPayWallStateListener(){
        this.payWallStateListener = null;
    }

    public void setAppStoreNotAvailableForAutomation(boolean isAutomationTestingInProgress){
        this.appStoreNotAvailableForAutomation = isAutomationTestingInProgress;
    }

    public boolean isAppStoreNotAvailableForAutomation(){
        return appStoreNotAvailableForAutomation;
    }

    /**
     * Despite its name, this is the setter for automationTestingInProgress.
     */
    public void automationTestingInProgress(boolean automationTestingInProgress){
        this.automationTestingInProgress = automationTestingInProgress;
    }

    public boolean isAutomationTestingInProgress(){
        return automationTestingInProgress;
    }

    public void setPayWallAutomationTestCase(AdobePayWallAutomationTestCase payWallAutomationTestCase){
        this.payWallAutomationTestCase  = payWallAutomationTestCase;
    }

    /**
     * Never returns null. The first call with no test case set creates a default
     * AdobePayWallAutomationTestCase and stores it, so later calls return that same object.
     */
    public AdobePayWallAutomationTestCase getPayWallAutomationTestCase(){
        this.payWallAutomationTestCase  = this.payWallAutomationTestCase != null ? this.payWallAutomationTestCase : new AdobePayWallAutomationTestCase();
        return this.payWallAutomationTestCase;
    }

    /**
     * These package-private accessors expose the stored callbacks to other classes in the package.
     * They return null after clearCallbacks or before the matching request method has run.
     */
    IAdobeGenericCompletionCallback<ProductDetailsOnDemand> getProductDetailsCallback() {
        return productDetailsCallback;
    }

    void setProductDetailsCallback(IAdobeGenericCompletionCallback<ProductDetailsOnDemand> productDetailsCallback) {
        this.productDetailsCallback = productDetailsCallback;
    }

    void setPayWallDataCallback(IAdobeGenericCompletionCallback<PayWallData> payWallDataCallback) {
        this.payWallDataCallback = payWallDataCallback;
    }

    IAdobeGenericCompletionCallback<PayWallData> getPayWallDataCallback() {
        return payWallDataCallback;
    }

    void setPaymentErrorCallback(IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        this.paymentErrorCallback = errorCallback;
    }

    IAdobeGenericErrorCallback<AdobeCSDKException> getPaymentErrorCallback() {
        return paymentErrorCallback;
    }

    void setPayWallSetUpErrorCallback(IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        this.payWallSetUpErrorCallback = errorCallback;
    }

    IAdobeGenericErrorCallback<AdobeCSDKException> getPayWallSetUpErrorCallback() {
        return payWallSetUpErrorCallback;
    }

    NGLTriggeredPayWallListener getNGLTriggeredPayWallListener() {
        return nGLTriggeredPayWallListener;
    }

    /**
     * Resets only the four request-scoped callbacks. The state listener, the NGL listener and the
     * automation settings are left in place.
     */
    void clearCallbacks() {

        setProductDetailsCallback(null);
        setPayWallSetUpErrorCallback(null);
        setPayWallDataCallback(null);
        setPaymentErrorCallback(null);
    }

    /**
     * Routes one event to the listener method that matches payWallProgress and passes the other
     * arguments along unchanged. When a listener is registered, payWallProgress must be non-null,
     * because a switch on a null enum throws NullPointerException.
     */
    public final void notifyPayWallStateListenerApiNotForClientApp(AdobePayWallStateListener.DataSource dataSource,
                                                      AdobePayWallStateListener.PayWallState payWallState,
                                                      AdobePayWallStateListener.PayWallStateProgress payWallProgress,
                                                      AdobePayWallStateListener.PayWallStateParameters payWallParameters){
        if (payWallStateListener != null) {
            switch (payWallProgress) {
                case onStart:
                    payWallStateListener.onStart(dataSource, payWallState, payWallParameters);
                    break;
                case onSuccess:
                    payWallStateListener.onSuccess(dataSource, payWallState, payWallParameters);
                    break;
                case onError:
                    payWallStateListener.onError(dataSource, payWallState, payWallParameters);
                    break;
                case onCancelled:
                    payWallStateListener.onCancelled(dataSource, payWallState, payWallParameters);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Delegates to the controller, which may not hold details for skuId.
     */
    public ProductPriceDetails getProductPriceDetailsIfPresentNotForClientApp(String skuId){
        return PayWallController.getInstance().getProductPriceDetailsIfPresent(skuId);
    }

}
