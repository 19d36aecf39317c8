package com.adobe.creativesdk.foundation.paywall;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeAccessProfileQueryParams;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNextGenerationLicensingManager;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.paywall.ais.dao.Product;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISErrorCode;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISException;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreSetUpResult;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreException;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallError;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallException;
import com.adobe.creativesdk.foundation.paywall.renderer.PayWallRenderer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that co-ordinates the pay wall process.<br/><br/>
 */
public class PayWallController {

    private static final String TAG = "PayWallController";


    /**
     * points to the PayWallProcess in current use.
     * Could be NGLTriggeredPayWallProcess or UserTriggeredPayWallProcess
     */
    private PayWallProcess payWallProcess;

    /**
     * The PayWallProcess meant to handle the case where NGL/AIS workflows may be done
     * behind-the-screens.
     */
    private NGLTriggeredPayWallProcess nglTriggeredPayWallProcess;

    /**
     * The PayWallProcess meant to handle only the NGL/AIS workflows in obedience to specific
     * calls from the client app
     */
    private UserTriggeredPayWallProcess userTriggeredPayWallProcess;

    /**
     * The PayWallProcess used for AppStore-only queries (product details, purchase history,
     * country code) and for forced refreshes of the NGL profile.
     */
    private NGLTriggeredPayWallProcess appStoreOnlyPayWallProcess;

    /**
     * Shared by reference with the pay wall processes. It is only changed through
     * setQueriedProductIds.
     */
    private final List<String> queriedProductIds = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, AppStoreProductDetails> appStoreProductDetailsMapAfterAISValidation = new ConcurrentHashMap<>();

    /**
     * The one and only instance of this class
     */
    private static PayWallController instance;

    /**
     * callback set by client app to get the eventual result
     */
    private IAdobeGenericCompletionCallback<PayWallData> clientAppCallback;

    /**
     * Error callback set by client app to get an idea on Restore purchase flow result
     */
    private IAdobeGenericErrorCallback<AdobeCSDKException> clientAppRestoreErrorCallback;
    /**
     * This is the complete call back , called upon successful completion of Restore Purchase
     */

    private IAdobeGenericCompletionCallback<PayWallData> clientAppRestoreSuccessCallback;


    // true while the NGL workflow has not yet been fetched for the current process
    private boolean nglNotYetCalledToFetchWorkFlow = true;

    /**
     * Enumeration of the supported AppStores
     */
    public enum AppStoreName {
        ANDROID,
        SAMSUNG,
        SAMSUNG_FORCED_DEBUG,
        /**
         * Rejected by startPayWallSetUpProcess, and used as the store name when a setup result is
         * null.
         */
        UNKNOWN
    }

    private PayWallController() {}

    /**
     * Get the PayWallController instance
     * @return payWallController
     */
    public static PayWallController getInstance() {
        // Created on the first call and held in a static field. Every later call returns the same
        // controller and therefore the same process state.
        if (instance == null) {
            instance = new PayWallController();
        }
        return instance;
    }

    /**
     * Main entry point into the pay wall flow
     * @param clientAppCallback Gets called when the process is successfully completed
     * @param userTriggered true if user triggered
     */
    public void checkAndProcessWorkFlow(IAdobeGenericCompletionCallback<PayWallData> clientAppCallback,
                                        boolean userTriggered) {
        this.clientAppCallback = clientAppCallback;

        // NGL triggered calls are ignored when no NGL app ID is set. The callback above is still
        // replaced even then.
        if (userTriggered || !clientAppDoesNotWantToCallNGL()) {
                markUserTriggeredPayWall(userTriggered);

                // NGL triggered processes never get the queried product IDs. The user triggered
                // process still gets them when markUserTriggeredPayWall kept it because a purchase
                // was in progress.
                if (payWallProcess != null && !(payWallProcess instanceof NGLTriggeredPayWallProcess))
                    payWallProcess.setQueriedProductIds(queriedProductIds);

                // The offline check comes after the process switch, so the error is posted through
                // the newly current process.
                if (!AdobeNetworkReachabilityUtil.isOnline()) {
                    errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                            "Network Offline", null));
                    return;
                }

                startPayWallSetUpProcess(payWallProcess, null);
        }
    }

    /**
     * This is called when app store setup is done
     * @param appStoreSetUpResult has the result of the app store set up process
     */
    private void onAppStoreSetUpDone(AppStoreSetUpResult appStoreSetUpResult) {
            // A failed setup is not forwarded from here; only success moves the flow on.
            if(appStoreSetUpResult.isSuccess()) {
                if (payWallProcess != null) {
                    payWallProcess.onAppStoreSetUpDone(appStoreSetUpResult);
                    // While the user triggered process is current, its setup also starts the fetch
                    // of a waiting NGL triggered process. The flag is cleared before the fetch so
                    // that a later setup completion does not start a second one.
                    if(nglTriggeredPayWallProcess != null && anNglProcessIsWaiting(nglNotYetCalledToFetchWorkFlow)){
                        nglNotYetCalledToFetchWorkFlow = false;
                        nglTriggeredPayWallProcess.fetchNGLWorkFlow();
                    }
                }
                else {
                    this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                            "onAppStoreSetUpDone : No payWallProcess", null));
                }
            }
    }

    /**
     * Checks if there happens to be an NGL process waiting to be kick started
     * @param nglNotYetCalled true during NGL is yet to be called for a certain instance of an NGL PwProcess during a the overall pw flow
     * @return true if there is an NGL process waiting
     */
    private boolean anNglProcessIsWaiting(boolean nglNotYetCalled){
        // True only when the current process is not the NGL triggered one, one exists, and its
        // workflow has not been fetched yet.
        return !(payWallProcess instanceof NGLTriggeredPayWallProcess)
                && (nglTriggeredPayWallProcess != null)
                && nglNotYetCalled;
    }

    /**
     * This is called when the AppStore's query for existing related purchases is complete.<br/>
     * This then makes a call to NGL to fetch the workflow
     * @param purchaseTokens existing (not consumed) purchase tokens for active products or null
     *                       if none was found
     */
    private void fetchNGLWorkFlow(List<String> purchaseTokens) {
        if (payWallProcess != null) {
            payWallProcess.setPurchaseTokens(purchaseTokens);
            // The purchase tokens must be set before the fetch, because the fetch follows
            // immediately.
            payWallProcess.fetchNGLWorkFlow();
            nglNotYetCalledToFetchWorkFlow = false;
        } else {
            this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "fetchNGLWorkFlow : No payWallProcess", null));
        }
    }

    /**
     * This is called when the mobile profile is fetched from NGL,
     * the workflowID present in which could need further handling
     * @param mobileProfile mobile profile fetched from the NGL backend
     */
    private void onWorkFlowReceived(AdobeNGLProfileResult mobileProfile) {
            if (payWallProcess instanceof UserTriggeredPayWallProcess) {
                // Re-arms the flag so that a waiting NGL triggered process can still be started,
                // either by the next AppStore setup or by the null-workflow branch below.
                nglNotYetCalledToFetchWorkFlow = true;
            }
            Workflow workflow = mobileProfile.getWorkflow();
            if (payWallProcess != null) {
                payWallProcess.setMobileProfile(mobileProfile);

                // A non-null workflow of another type takes neither branch and is left unhandled.
                if (workflow != null && workflow.getWorkflowType() == NGLWorkflowType.APP_STORE_WORKFLOW) {
                    PayWallRenderer.getInstance().demoNGLWorkFlowResult(payWallProcess.getWorkFlowName(), payWallProcess.getContext());

                    // Pending restore callbacks are failed and cleared as soon as NGL returns any
                    // other workflow. The workflow's own switch below still runs.
                    if (clientAppRestoreErrorCallback != null && !workflow.getId().equals(Workflow.NGLId.RESTORE_PURCHASE)) {
                        passRestoreErrorToClientAppAndClearCallbacks(new PayWallException(PayWallError.RestoreNotApplicableToBeCalledByClientApp,
                                "onWorkFlowReceived : " + workflow.getId() + "Restore is not applicable", null));
                    }

                    switch(workflow.getId()) {
                        case CHANGE_ID:
                            payWallProcess.onChangeIdWorkFlowReceived(true);
                            break;
                        case START_PURCHASE:
                            payWallProcess.onPurchaseWorkFlowReceived();
                            break;
                        case RESTORE_PURCHASE:
                            payWallProcess.setPurchaseTokensToBeRestored(workflow.getPurchaseTokenListFromParams());
                            payWallProcess.onRestoreWorkFlowReceived();
                            break;
                        default:
                            // Goes through errorCallback, so NGL can be told the workflow was
                            // cancelled.
                            this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromNGL,
                                    "onWorkFlowReceived : Unknown workflow ID from NGL : " + workflow.getId() , null));
                            break;
                    }
                }
                else if (workflow == null) {
                    payWallProcess.onNullWorkFlowReceived();
                    // A waiting NGL triggered process gets the same profile and handles the null
                    // workflow too. It is then dropped, so the next NGL triggered call builds a
                    // fresh one. The current process is not NGL triggered here, so no live
                    // reference to it is left behind.
                    if(nglTriggeredPayWallProcess != null && anNglProcessIsWaiting(nglNotYetCalledToFetchWorkFlow)){
                        nglTriggeredPayWallProcess.setMobileProfile(mobileProfile);
                        nglTriggeredPayWallProcess.onNullWorkFlowReceived();
                        nglTriggeredPayWallProcess = null;
                    }
                }
            } else {
                this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                        "onWorkFlowReceived : No payWallProcess", null));
            }
    }

    /**
     * This is called when a new purchase information is received from initiate purchase call to app store
     * @param purchaseInfo purchase information returned from AppStore
     */
    private void onNewPurchaseDoneFromAppStore(PurchaseInfo purchaseInfo) {
        if (payWallProcess != null) {
            payWallProcess.setPurchaseInfo(purchaseInfo);
            payWallProcess.onNewPurchaseDoneFromAppStore();
        }
        else {
            this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "onNewPurchaseDoneFromAppStore : No payWallProcess", null));
        }
    }

    /**
     * This is called when the app store is all set to just queue a purchase for account claim
     * @param purchaseInfo purchase information of the purchase to be claimed
     */
    private void claimPurchase(PurchaseInfo purchaseInfo) {
        if (payWallProcess != null) {
            payWallProcess.setPurchaseInfo(purchaseInfo);
            payWallProcess.claimPurchase();
        }
        else {
            this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "claimPurchase : No payWallProcess", null));
        }
    }

    /**
     * This is called after a successful new purchase flow is complete
     * @param productId purchase token of the successful purchase
     */
    private void entitleUser(String productId) {
        if (!clientAppDoesNotWantToCallNGL()) {
            if (payWallProcess != null) {
                payWallProcess.setPurchaseToken(productId);
                payWallProcess.entitleUser();
            } else {
                this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                        "entitleUser : No payWallProcess", null));
            }
        }
    }

    /**
     * This is supposed to be called when the pay wall process is complete and there is an
     * updated set of license/rights
     */
    private void onPayWallProcessDone(AdobeNGLProfileResult mobileProfile) {
        if (payWallProcess != null) {
            // A purchase waiting to be claimed takes the license path, which also records its
            // product ID in the keychain.
            if(mobileProfile != null && payWallProcess.getPurchaseToBeClaimed() != null){
                passNGLLicenseToClientApp(mobileProfile);
            }
            else{
                // A null profile, which onBackPressed passes, skips every client callback and only
                // tears the flow down.
                if(mobileProfile != null) {
                    PayWallData payWallData = new PayWallData(null, mobileProfile);
                    // The helper's data callback is one-shot: it is cleared together with the
                    // payment error callback after delivery. clientAppCallback is kept and fires
                    // again on every later completion.
                    if(AdobePayWallHelper.getInstance().getPayWallDataCallback() != null ) {
                        AdobePayWallHelper.getInstance().getPayWallDataCallback().onCompletion(payWallData);
                        AdobePayWallHelper.getInstance().setPayWallDataCallback(null);
                        AdobePayWallHelper.getInstance().setPaymentErrorCallback(null);
                    }
                    passRestoreResultToClientAppAndClearCallbacks(mobileProfile);
                    if (clientAppCallback != null) {
                        clientAppCallback.onCompletion(payWallData);
                    }
                }
            }

           // Teardown runs after every delivery path, including the null-profile case.
           onDestroy();
        } else {
            this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "onPayWallProcessDone : No payWallProcess", null));
        }

    }

    /**
     * Get called in the end just before the instance goes off scope
     */
    private void onDestroy(){
        if (payWallProcess != null) {
            // The validated product map is emptied only when a current process exists.
            appStoreProductDetailsMapAfterAISValidation.clear();
            payWallProcess.onDestroy();
        } else {
            this.errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp, "onDestroy : No payWallProcess", null));
        }
        // Both cached processes are destroyed, but the references are kept. Later calls to
        // markUserTriggeredPayWall reuse these same instances. The AppStore-only process is not
        // touched.
        if(nglTriggeredPayWallProcess != null) nglTriggeredPayWallProcess.onDestroy();
        if(userTriggeredPayWallProcess != null) userTriggeredPayWallProcess.onDestroy();

    }

    /**
     * To be called always when an error occurs to handle it
     */
    private final IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback = getErrorCallback();
    private IAdobeGenericErrorCallback<AdobeCSDKException> getErrorCallback() {
        return adobeCSDKException -> {
                // The cancellation is reported to NGL before the exception is translated or passed
                // to any client callback.
                if (payWallProcess != null && shouldReportErrorToNGL(adobeCSDKException)) {
                    payWallProcess.onWorkFLowCancelled();
                }

                // Only AppStore, AIS, NGL and PayWall exceptions are translated. Any other
                // AdobeCSDKException leaves this null, so everything below is skipped: no log, no
                // client callback and no notification. NGL may still have been told of the
                // cancellation just above.
                PayWallException payWallException = null;
                if (adobeCSDKException instanceof AppStoreException) {
                    AppStoreException appStoreException = (AppStoreException) adobeCSDKException;
                    payWallException = new PayWallException(PayWallError.ErrorFromAppStore, appStoreException.getErrorCode(),
                            "errorCode : " + appStoreException.getErrorCode().name() + " description : " + appStoreException.getDescription(), null);
                } else if (adobeCSDKException instanceof AISException) {
                    AISException aisException = (AISException) adobeCSDKException;
                    payWallException = new PayWallException(PayWallError.ErrorFromAIS, aisException.getErrorCode(),
                            "errorCode : " + aisException.getErrorCode().name() + " description : " + aisException.getDescription(), null);
                } else if (adobeCSDKException instanceof AdobeNextGenerationLicensingException) {
                    AdobeNextGenerationLicensingException nglException = (AdobeNextGenerationLicensingException) adobeCSDKException;
                    payWallException = new PayWallException(PayWallError.ErrorFromNGL, nglException.getErrorCode(),
                            "errorCode : " + nglException.getErrorCode().name() + " description : " + nglException.getDescription(), null);
                } else if(adobeCSDKException instanceof PayWallException){
                    payWallException = (PayWallException)adobeCSDKException;
                }

                if (payWallException != null) {
                    AdobeLogger.log(Level.ERROR, TAG, "PayWall ERROR OCCURRED!!" + " " + payWallException.getDescription());

                    passRestoreErrorToClientAppAndClearCallbacks(payWallException);

                    if(payWallProcess != null) payWallProcess.postPayWallError(new AdobeAuthException(payWallException));
                    else{
                        final Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("Error", new AdobeAuthException(payWallException));
                        final AdobeNotification notification = new AdobeNotification(AdobeInternalNotificationID.AdobePayWallDataNotification, dataMap);
                        // The notification is posted to the main looper, so it arrives
                        // asynchronously on the main thread after this callback returns.
                        Handler localNotificationHandler = new Handler(Looper.getMainLooper());
                        localNotificationHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(notification);
                            }
                        });
                    }

                    // The setup and payment error callbacks receive every translated error. They
                    // are cleared only when the network was offline, so they stay registered
                    // across other errors.
                    if(AdobePayWallHelper.getInstance().getPayWallSetUpErrorCallback() != null){
                        AdobePayWallHelper.getInstance().getPayWallSetUpErrorCallback().onError(payWallException);
                        if(isNetworkOffline(adobeCSDKException)){
                            AdobePayWallHelper.getInstance().setPayWallSetUpErrorCallback(null);
                        }
                    }

                    if(AdobePayWallHelper.getInstance().getPaymentErrorCallback() != null){
                        AdobePayWallHelper.getInstance().getPaymentErrorCallback().onError(payWallException);
                        if(isNetworkOffline(adobeCSDKException)){
                            AdobePayWallHelper.getInstance().setPaymentErrorCallback(null);
                        }
                    }

                    // Once an error has been reported to NGL, all helper callbacks are dropped.
                    // This uses the same check as at the top, so it is evaluated again here.
                    if(shouldReportErrorToNGL(adobeCSDKException)){
                        AdobePayWallHelper.getInstance().clearCallbacks();
                    }


                }
        };
    }

    /**
     * Pass restore result to client app
     */
    void passRestoreResultToClientAppAndClearCallbacks(AdobeNGLProfileResult mobileProfile) {
        if(clientAppRestoreSuccessCallback != null) {
            clientAppRestoreSuccessCallback.onCompletion(new PayWallData(null, mobileProfile));
            setClientAppRestoreCallbacks(null, null);
        }
    }

    /**
     * Keeps the AppStore product details of the products that are active in AIS
     * @param productDdetailsMapFromAis product details from AIS for the store
     * @param productDetailsListFromAppStore product details from AppStore
     */
    void prepareAppStoreProductDetailsMapAfterAISValidation(Map<String, Product> productDdetailsMapFromAis, List<AppStoreProductDetails> productDetailsListFromAppStore){
        // The map is cleared first and then rebuilt. Because it is shared and concurrent, a reader
        // in between can see it partly filled.
        appStoreProductDetailsMapAfterAISValidation.clear();
        ConcurrentHashMap<String, AppStoreProductDetails> productDetailsFromAppStore = new ConcurrentHashMap<>();
        for(AppStoreProductDetails appStoreProductDetails : productDetailsListFromAppStore){
            productDetailsFromAppStore.put(appStoreProductDetails.getProductId(), appStoreProductDetails);
        }

        // Keeps a product only if AIS marks it active and the AppStore returned details for its
        // ID. For example, AIS {a active, b active, c inactive} with AppStore details [a, c] gives
        // {a}. If the AppStore list repeats an ID, its last entry wins.
        for (Product product : productDdetailsMapFromAis.values()) {
            if(product.isProductActive() ) {
                AppStoreProductDetails appStoreProductDetails = productDetailsFromAppStore.get(product.getProductID());
                if(appStoreProductDetails != null)
                    appStoreProductDetailsMapAfterAISValidation.put(product.getProductID(), appStoreProductDetails);
            }
        }
    }

    /**
     * Returns the live map itself, so callers see later rebuilds and the clear in onDestroy.
     */
    ConcurrentHashMap<String, AppStoreProductDetails> getAppStoreProductDetailsMapAfterAISValidation() {
        return appStoreProductDetailsMapAfterAISValidation;
    }

    /**
     * Pass NGL license result to client application
     */
    private void passNGLLicenseToClientApp(AdobeNGLProfileResult mobileProfile) {
        if(payWallProcess != null) {
            PayWallRenderer.getInstance().demoNGLWorkFlowReportedResult(payWallProcess.getWorkFlowName(), mobileProfile.getProfileStatus().equals(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusAvailable),  payWallProcess.getContext());

            // This is the keychain entry read back by getCurrentPurchasedProductId.
            if(payWallProcess.getPurchaseToBeClaimed() != null)
                AdobeAuthKeychain.getSharedKeychain().updateOrAddKey("CurrentPurchasedProductId", payWallProcess.getPurchaseToBeClaimed().getProductId());
            payWallProcess.setPurchaseTokensToBeRestored(null);
        }
        else {
            errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "passNGLLicenseToClientApp : No payWallProcess", null));
            return;
        }


        PayWallData payWallData = new PayWallData(null, mobileProfile);
        if(AdobePayWallHelper.getInstance().getPayWallDataCallback() != null ) {
            AdobePayWallHelper.getInstance().getPayWallDataCallback().onCompletion(payWallData);
            AdobePayWallHelper.getInstance().setPayWallDataCallback(null);
            AdobePayWallHelper.getInstance().setPaymentErrorCallback(null);
        }
        passRestoreResultToClientAppAndClearCallbacks(mobileProfile);
        if(clientAppCallback != null ) {
            clientAppCallback.onCompletion(payWallData);
        }
    }


    /**
     * Called to set up app store.
     * @param payWallProcessToWorkOn the PayWallProcess to work on
     * @param internalCallback This is called in case of error. But if it is null errorCallback will be called
     */
    private void startPayWallSetUpProcess(PayWallProcess payWallProcessToWorkOn,
                                          IAdobeGenericErrorCallback<AdobeCSDKException> internalCallback) {
            if (payWallProcessToWorkOn != null) {
                // UNKNOWN is rejected before any setup. Errors go to internalCallback when given,
                // so AppStore-only queries bypass the shared errorCallback and its NGL reporting.
                if (AdobeCSDKFoundation.getAppStoreName() == AppStoreName.UNKNOWN) {
                    PayWallException payWallException = new PayWallException(PayWallError.ErrorFromClientApp,
                            "startPayWallSetUpProcess : PayWall calling client app passed Invalid App Store name", null);

                    if (internalCallback != null) {
                        internalCallback.onError(payWallException);
                    } else {
                        errorCallback.onError(payWallException);
                    }
                }
                else {

                    // internalCallback may be null here, as it is from checkAndProcessWorkFlow.
                    payWallProcessToWorkOn.setUpAppStore(internalCallback);
                }
            } else {
                PayWallException payWallException = new PayWallException(PayWallError.ErrorFromClientApp,
                        "startPayWallSetUpProcess : No payWallProcess", null);

                if (internalCallback != null) {
                    internalCallback.onError(payWallException);
                } else {
                    errorCallback.onError(payWallException);
                }
            }
    }


    /**
     * Restore operation requested by the client app
     * @param clientAppCallback called with the result of the restore flow
     * @param internalCallback called with errors of the restore flow
     */
    void restorePurchases(IAdobeGenericCompletionCallback<PayWallData> clientAppCallback,
                          IAdobeGenericErrorCallback<AdobeCSDKException> internalCallback) {
        // The restore callbacks are stored before the offline and authentication checks on
        // purpose. Those failures go through errorCallback, which reports them to the restore
        // error callback and then clears both callbacks.
        this.setClientAppRestoreCallbacks(clientAppCallback, internalCallback);

        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        if (userNotAuthenticated(this.errorCallback)) {
            return;
        }

        // A user triggered process is created only when none exists. If the NGL triggered process
        // is current, the restore runs on it.
        if (payWallProcess == null) {
            markUserTriggeredPayWall(true);
        }
        payWallProcess.restorePurchases();
    }

    /**
     * Requests an updated list of all active products purchased from AppStore
     * @param appStoreNames to choose app stores
     * @param internalCallback gets called with the list of active purchases on success
     * @param internalErrorCallback gets called on error
     */

    void requestActiveProductsDetail(EnumSet<AppStoreName> appStoreNames, IAdobeGenericCompletionCallback<List<PurchaseInfo>> internalCallback, IAdobeGenericErrorCallback<AdobeCSDKException> internalErrorCallback )
     {
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            internalErrorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        // As in restorePurchases, an existing process of either kind is used. No authentication
        // check is made.
        if (payWallProcess == null) {
            markUserTriggeredPayWall(true);
        }
        payWallProcess.requestActiveProductsDetail(appStoreNames, internalCallback, internalErrorCallback );
    }

    /**
     * @return the product ID of the currently purchased Product stored in the keychain,
     * or null if offline, not authenticated or not stored
     */
    String getCurrentPurchasedProductId(){
        // Offline and authentication failures here go through the shared errorCallback. That also
        // reaches the setup and payment error callbacks.
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return null;
        }

        if (userNotAuthenticated(errorCallback)) {
            return null;
        }

        return AdobeAuthKeychain.getSharedKeychain().findKey("CurrentPurchasedProductId");
    }

    /**
     * The user cancelled the ChangeID WorkFLow of NGL
     */
    void userCancelledAdobeChangeID(){
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        if (userNotAuthenticated(errorCallback)) {
            return;
        }

        if(payWallProcess != null) {
            payWallProcess.userCancelledAdobeChangeID();
        }
        else {
            errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "userCancelledAdobeChangeID : there is no payWallProcess", null));
        }
    }


    /**
     * Initiate purchase for the given product ID.
     * @param productId product ID of the intended purchase
     * @param markPaymentAsDefree marks the payment as defree
     */
    void makePaymentFor(Activity caller, String productId, boolean markPaymentAsDefree){
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        if (userNotAuthenticated(errorCallback)) {
            return;
        }

        if(payWallProcess != null) {
            // Only null is rejected; an empty product ID is passed on.
            if(productId == null) {
                errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                        " makePaymentFor : productId is null", null));
            }
            else payWallProcess.makePaymentFor(caller, productId, markPaymentAsDefree);
        }
        else {
            errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "makePaymentFor : No payWallProcess", null));
        }
    }

    /**
     * Initiate plan change for the given product ID.
     * @param oldProductId to be replaced by new pruduct id
     * @param newProductId replacement product id
     * @param changeMode mode of the plan change
     */
    void changePlan(Activity caller, String oldProductId, String newProductId, int changeMode){
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        if (userNotAuthenticated(errorCallback)) {
            return;
        }

        if(payWallProcess != null) {
            if(oldProductId == null || newProductId == null) {
                errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                        " changePlan : oldProductId, newProductId is null", null));
            }
            else payWallProcess.changePlan(caller, oldProductId, newProductId, changeMode);
        }
        else {
            errorCallback.onError(new PayWallException(PayWallError.ErrorFromClientApp,
                    "changePlan : No payWallProcess", null));
        }
    }

    void onBackPressed(){
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            errorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        // Completes the flow with a null profile, which tears it down without calling the client.
        // When offline, nothing is torn down.
        payWallProcessDoneCallback.onCompletion(null);
    }

    /**
     * Switches the pay wall process in use, creating it if needed
     * @param userTriggered true for the user triggered process, false for the NGL triggered one
     */
    void markUserTriggeredPayWall(boolean userTriggered){
        if(userTriggered) {
            if(!(payWallProcess instanceof UserTriggeredPayWallProcess)) {
                if (userTriggeredPayWallProcess != null) payWallProcess = userTriggeredPayWallProcess;
                else {
                    // payWallProcess always aliases one of the two cached processes, never a third
                    // instance.
                    payWallProcess = userTriggeredPayWallProcess = new UserTriggeredPayWallProcess(appStoreSetUpCallback,
                            fetchNGLWorkFlowCallback,
                            workFlowReceivedCallback,
                            newPurchaseDoneFromAppStoreCallback,
                            claimPurchaseCallback,
                            entitleUserCallback,
                            payWallProcessDoneCallback,
                            errorCallback);
                }
            }
        }
        else{
            if(!(payWallProcess instanceof NGLTriggeredPayWallProcess)) {
                // Never switches away from the current process while its workflow is
                // START_PURCHASE. A background NGL trigger during a purchase therefore keeps
                // running on the user triggered process.
                if (isPurchaseInProgress()) return;
                if (nglTriggeredPayWallProcess != null) payWallProcess = nglTriggeredPayWallProcess;
                else
                    payWallProcess = nglTriggeredPayWallProcess = new NGLTriggeredPayWallProcess(appStoreSetUpCallback,
                            fetchNGLWorkFlowCallback,
                            workFlowReceivedCallback,
                            newPurchaseDoneFromAppStoreCallback,
                            claimPurchaseCallback,
                            entitleUserCallback,
                            payWallProcessDoneCallback,
                            errorCallback);
            }

        }
    }

    void setQueriedProductIds(List<String> productIds) {
        // The list is changed in place, never replaced. It is the same object handed to the
        // processes in checkAndProcessWorkFlow and getAppStoreProductDetails. A null argument
        // leaves it empty.
        queriedProductIds.clear();
        if (productIds != null) {
            queriedProductIds.addAll(productIds);
        }
    }

    /**
     * Pass productIds to get {@link AppStoreProductDetails}
     * @param productIds list of products id
     * @param internalCallback passes list of {@link AppStoreProductDetails}
     * @param internalErrorCallback gives a {@link AdobeCSDKException}
     */
    void getAppStoreProductDetails(List<String> productIds,
                                          IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> internalCallback,
                                          IAdobeGenericErrorCallback<AdobeCSDKException> internalErrorCallback){
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            internalErrorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }
        if (productIds == null || productIds.isEmpty()) {
            internalErrorCallback.onError(new PayWallException(PayWallError.ProductListEmpty,
                    "getAppStoreProductDetails : product list cannot be empty" , null));
            return;
        }

        // A ready AppStore-only process is reused. Otherwise a new one is built, and the request
        // runs after its setup.
        if(appStoreOnlyPayWallProcess != null && appStoreOnlyPayWallProcess.isAppStoreReady()){
            appStoreOnlyPayWallProcess.getAppStoreProductPriceDetails(productIds, internalCallback, internalErrorCallback);
        }
        else {
            buildAppStoreOnlyPayWallProcess(productIds, null, internalCallback, null, null, null, internalErrorCallback);
            // This also overwrites the shared queried list that the user triggered process holds.
            setQueriedProductIds(productIds);
            appStoreOnlyPayWallProcess.setQueriedProductIds(queriedProductIds);
            startPayWallSetUpProcess(appStoreOnlyPayWallProcess, internalErrorCallback);
        }
    }

    void getActiveInactivePurchaseHistory(IAdobeGenericCompletionCallback<List<PurchaseInfo>> internalCallback, IAdobeGenericErrorCallback<AdobeCSDKException> internalErrorCallback) {
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            internalErrorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }

        if(appStoreOnlyPayWallProcess != null && appStoreOnlyPayWallProcess.isAppStoreReady()){
            appStoreOnlyPayWallProcess.getAppStoreActiveInactivePurchaseHistory(internalCallback);
        }
        else {
            buildAppStoreOnlyPayWallProcess(null, null, null, internalCallback, null, null, internalErrorCallback);
            startPayWallSetUpProcess(appStoreOnlyPayWallProcess, internalErrorCallback);
        }



    }

    /**
     * get Country Code from AppStore
     * @param internalCallback delivers the resulting Country optCode
     * @param internalErrorCallback gives a {@link AdobeCSDKException} on error
     */
    void queryCountryCode(IAdobeGenericCompletionCallback<String> internalCallback, IAdobeGenericErrorCallback<AdobeCSDKException> internalErrorCallback) {
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            internalErrorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }



        if(appStoreOnlyPayWallProcess != null && appStoreOnlyPayWallProcess.isAppStoreReady()){
            appStoreOnlyPayWallProcess.queryCountryCode(internalCallback, internalErrorCallback);
        }
        else {
            buildAppStoreOnlyPayWallProcess(null, null, null, null, internalCallback, null, internalErrorCallback);
            startPayWallSetUpProcess(appStoreOnlyPayWallProcess, internalErrorCallback);
        }

    }

    /**
     * To force fetch NGL profile from Creative Cloud backend
     * @param internalCallback passes {@link AdobeNGLProfileResult} to the callback
     * @param queryParams to limit props that is required
     * @param internalErrorCallback gives a {@link AdobeCSDKException}
     */
    void forceRefreshUserProfile(AdobeAccessProfileQueryParams queryParams,
                                 IAdobeGenericCompletionCallback<AdobeNGLProfileResult> internalCallback,
                                 IAdobeGenericErrorCallback<AdobeCSDKException> internalErrorCallback){
        if (!AdobeNetworkReachabilityUtil.isOnline()) {
            internalErrorCallback.onError(new PayWallException(PayWallError.NetworkOffline,
                    "Network Offline", null));
            return;
        }


        if (userNotAuthenticated(internalErrorCallback)) {
            return;
        }

        if(appStoreOnlyPayWallProcess != null && appStoreOnlyPayWallProcess.isAppStoreReady()){
            appStoreOnlyPayWallProcess.forceRefreshNGLWorkFlow(queryParams, internalCallback, internalErrorCallback);
        }
        else if(AdobePayWallHelper.getInstance().isAppStoreNotAvailableForAutomation()){
            AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager().getNGLProfileStatus(AdobeCSDKFoundation.getNglAppId(),
                    null, true, internalCallback, internalErrorCallback, null);
        }
        else {
            buildAppStoreOnlyPayWallProcess(null, queryParams, null, null, null, internalCallback, internalErrorCallback);
            startPayWallSetUpProcess(appStoreOnlyPayWallProcess, internalErrorCallback);
        }
    }

    /**
     * @param productId product id to look up
     * @return the price details of the product if present, null if not authenticated or unavailable
     */
    ProductPriceDetails getProductPriceDetailsIfPresent(String productId) {
        // Passing no callback means an unauthenticated user just gets null, with no error
        // delivered.
        if (!userNotAuthenticated(null)) {
            if (payWallProcess != null) {
                return payWallProcess.getProductPriceDetailsIfPresent(productId);
            }
        }
        return null;
    }



    private final IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreSetUpCallback =
            result -> {
        // A null setup result becomes a failed result with UNKNOWN, so onAppStoreSetUpDone never
        // sees null.
        if (result != null) PayWallController.this.onAppStoreSetUpDone(result);
        else PayWallController.this.onAppStoreSetUpDone(new AppStoreSetUpResult(false, AppStoreName.UNKNOWN));
    };

    private final IAdobeGenericCompletionCallback<List<String>> fetchNGLWorkFlowCallback = this::fetchNGLWorkFlow;

    private final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> workFlowReceivedCallback = this::onWorkFlowReceived;

    private final IAdobeGenericCompletionCallback<PurchaseInfo> newPurchaseDoneFromAppStoreCallback = this::onNewPurchaseDoneFromAppStore;

    private final IAdobeGenericCompletionCallback<PurchaseInfo> claimPurchaseCallback = this::claimPurchase;

    private final IAdobeGenericCompletionCallback<String> entitleUserCallback = this::entitleUser;

    private final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> payWallProcessDoneCallback = this::onPayWallProcessDone;


    /**
     * @param exception A Pay Wall exception instance or one of the heirarchial child exceptions
     * @return true if the network offline was the cause of the error
     */
    private boolean isNetworkOffline(AdobeCSDKException exception) {
        if(exception instanceof AdobeNextGenerationLicensingException){
            return ((AdobeNextGenerationLicensingException) exception).getErrorCode().equals(AdobeNextGenerationLicensingErrorCode.NetworkOffline) ;
        }
        else if(exception instanceof AISException){
            return ((AISException) exception).getErrorCode().equals(AISErrorCode.NetworkOffline);
        }
        else if(exception instanceof PayWallException){
            return ((PayWallException) exception).getError().equals(PayWallError.NetworkOffline);
        }
        else return !AdobeNetworkReachabilityUtil.isOnline();
    }

    /**
     * @param exception a Pay Wall exception
     * @return true if there is a workflow, the network is online, the user is authenticated and
     * the error is not an AIS error during a purchase
     */
    private boolean shouldReportErrorToNGL(AdobeCSDKException exception) {

        // without a workflow there is nothing to report to NGL
        if(payWallProcess != null && payWallProcess.getWorkFlow() == null)
            return false;


        // An AIS error during START_PURCHASE is not reported to NGL. A null process skips the
        // check above and still counts as reportable.
        boolean isPurchaseInProgressAndIsAISexception = ((payWallProcess != null)
                        && payWallProcess.getWorkFlowName().equals(Workflow.NGLId.START_PURCHASE.name())
                        && exception instanceof AISException);

        // Offline errors and unauthenticated users are never reported to NGL.
        return (!(isNetworkOffline(exception)))
                && AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().isAuthenticated()
                && !isPurchaseInProgressAndIsAISexception;
    }

    /**
     * Save restore callbacks
     * @param successCallback success callback given by the client app
     * @param errorCallback error callback given by the client App
     */
    private void setClientAppRestoreCallbacks(IAdobeGenericCompletionCallback<PayWallData> successCallback,
                                      IAdobeGenericErrorCallback<AdobeCSDKException> errorCallback) {
        this.clientAppRestoreSuccessCallback = successCallback;
        this.clientAppRestoreErrorCallback = errorCallback;
    }

    /**
     * Checks if a purchase is already in progress
     * @return true if yes
     */
    private boolean isPurchaseInProgress(){
        if(payWallProcess != null){
            com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow curWorkFlow = payWallProcess.getCurrentWorkFlow();
            return  (curWorkFlow != null && curWorkFlow.getId() == Workflow.NGLId.START_PURCHASE);
        }

        return false;
    }

    IAdobeGenericErrorCallback<AdobeCSDKException> getClientAppRestoreErrorCallback() {
        return clientAppRestoreErrorCallback;
    }

    /**
     * Pass restore Error to app and check the conditions for null callback
     * @param payWallException the error to pass to the client app
     */
    void passRestoreErrorToClientAppAndClearCallbacks(PayWallException payWallException) {
        if (clientAppRestoreErrorCallback != null) {
            clientAppRestoreErrorCallback.onError(payWallException);
            // The success callback is always dropped. The error callback is kept only for
            // ErrorFromAIS errors whose description lacks the "Manual restore with no purchase?"
            // text, so a later error in the same restore can still reach the app. The check is a
            // case-sensitive substring match on the description.
            setClientAppRestoreCallbacks(null, payWallException.getError().equals(PayWallError.ErrorFromAIS)
                                                        && !(payWallException.getDescription().contains("Manual restore with no purchase?"))
                    ? clientAppRestoreErrorCallback : null);
        }
    }


    /**
     * @return true if client does not want to call NGL
     */
    private boolean clientAppDoesNotWantToCallNGL(){
        return (AdobeCSDKFoundation.getNglAppId() == null);
    }

    /**
     * Check if the user is not authenticated when trying to perform an operation
     * @param callback to call in case user is not authenticated
     * @return true if user is not authenticated
     */
    private boolean userNotAuthenticated(IAdobeGenericErrorCallback<AdobeCSDKException> callback) {
        // The auth exception is discarded and replaced by a UserNotAuthenticated PayWallException.
        // With a null callback, only the boolean result is produced.
        return AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().checkAndCallErrorIfNotAuthenticated
                (adobeAuthException -> {
                    if(callback != null)
                        callback.onError(new PayWallException(PayWallError.UserNotAuthenticated,
                            "userNotAuthenticated : User is not authenticated", null));
                }, "User not authenticated.");

    }

    /**
     * Build the appStoreOnly NGLTriggered PayWall Process
     * @param productIds product ids to query product details for, if any
     * @param queryParams NGL query params if any
     * @param internalCallback completion callback for AppStore product details
     * @param purchaseHistoryCallBack completion callback for the purchase history
     * @param countryCodeCallback completion callback for the country code
     * @param profileCallBack completion callback for the NGL profile
     * @param internalErrorCallBack internal error call back to catch error for this process
     */
    private void buildAppStoreOnlyPayWallProcess(List<String> productIds, AdobeAccessProfileQueryParams queryParams,
                                                 IAdobeGenericCompletionCallback<List<AppStoreProductDetails>> internalCallback,
                                                 IAdobeGenericCompletionCallback<List<PurchaseInfo>> purchaseHistoryCallBack,
                                                 IAdobeGenericCompletionCallback<String> countryCodeCallback,
                                                 IAdobeGenericCompletionCallback<AdobeNGLProfileResult> profileCallBack,
                                                 IAdobeGenericErrorCallback<AdobeCSDKException> internalErrorCallBack) {
        // Once setup succeeds, each query whose callback is non-null runs on this process. Product
        // details also need product IDs. A failed setup runs none of them.
        IAdobeGenericCompletionCallback<AppStoreSetUpResult> appStoreReadyCallback = appStoreSetUpResult -> {
            if (appStoreSetUpResult.isSuccess()) {
                if (appStoreOnlyPayWallProcess != null) {
                    if (productIds != null && internalCallback != null) {
                        appStoreOnlyPayWallProcess.getAppStoreProductPriceDetails(productIds, internalCallback, internalErrorCallBack);
                    }

                    if (purchaseHistoryCallBack != null) {
                        appStoreOnlyPayWallProcess.getAppStoreActiveInactivePurchaseHistory(purchaseHistoryCallBack);
                    }

                    if (countryCodeCallback != null) {
                        appStoreOnlyPayWallProcess.queryCountryCode(countryCodeCallback, internalErrorCallBack);
                    }

                    if (profileCallBack != null) {
                        // The receipts from this setup are also given to the current and NGL
                        // triggered processes before the forced refresh.
                        appStoreOnlyPayWallProcess.setPurchaseTokens(appStoreSetUpResult.getReceipts());
                        if (payWallProcess != null) {
                            payWallProcess.setPurchaseTokens(appStoreSetUpResult.getReceipts());
                        }
                        if (nglTriggeredPayWallProcess != null) {
                            nglTriggeredPayWallProcess.setPurchaseTokens(appStoreSetUpResult.getReceipts());
                        }
                        appStoreOnlyPayWallProcess.forceRefreshNGLWorkFlow(queryParams, profileCallBack, internalErrorCallBack);
                    }
                }
                else {
                    internalErrorCallBack.onError(new PayWallException(PayWallError.UnknownError,
                            "getAppStoreProductDetails : PayWallProcess is null somehow" , null));
                }
            }
        };

        // Always replaces any earlier AppStore-only process, including one still setting up.
        appStoreOnlyPayWallProcess = new NGLTriggeredPayWallProcess(appStoreReadyCallback,
                newPurchaseDoneFromAppStoreCallback, errorCallback);

    }

}
