/*
 * Fetches licensing profiles for a client app through one shared session and reports each fetch to
 * the paywall state listener. Each public fetch first builds its request JSON (a workflow result,
 * store receipts or both) and sends an onStart notification. It then calls the session's
 * getNGLUserProfile, derives a ProfileStatus from the returned JSON and sends an onSuccess or
 * onError notification. Last, it passes an AdobeNGLProfileResult or the exception to the caller's
 * callback. While paywall automation testing is active, the fetch methods skip the session and
 * answer with canned results from the automation test case. The class is a lazily created
 * singleton whose only instance state is the shared session.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import android.os.Handler;
import android.text.TextUtils;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingSession;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.paywall.AdobePayWallHelper;
import com.adobe.creativesdk.foundation.paywall.appstore.AdobePayWallAutomationTestCase;
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdobeNextGenerationLicensingManager {
    private static final String TAG = AdobeNextGenerationLicensingManager.class.getSimpleName();
    private static final String SUCCESS_ERROR_CALLBACKS_NULL = "SuccessBlock/ErrorBlock shouldn't be null";
    private static final String PAYWALL_NGL_1_CALL = "PayWall NGL-1 ";
    private static final String BANNER = "Banner ";


    public static final String CC_STORAGE_FI = "cc_storage";
    public static final String OZ_STORAGE_FI = "oz_storage";
    public static final String CORE_SERVICES_CC_FI = "core_services_cc";

    /**
     * Shared licensing session taken once at construction; every network fetch and every cache
     * read in this class goes through it.
     */
    private final AdobeNextGenerationLicensingSession session;

    /**
     * Private so that the only instance is the one handed out by
     * getSharedNextGenerationLicensingManager.
     */
    private AdobeNextGenerationLicensingManager() {
        session = AdobeNextGenerationLicensingSession.getSharedSession();
    }

    /**
     * Status derived from a profile JSON by NGLProfileHelper; the automation paths set Unavailable
     * or Available directly instead of parsing.
     */
    public enum ProfileStatus {
        AdobeNextGenerationProfileStatusUnavailable,
        AdobeNextGenerationProfileStatusAvailable,
        AdobeNextGenerationProfileStatusExpired,
        AdobeNextGenerationProfileStatusDenied
    }

    private static AdobeNextGenerationLicensingManager sharedInstance = null;

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance; later calls return the same object.
     */
    public static synchronized AdobeNextGenerationLicensingManager getSharedNextGenerationLicensingManager() {
        if (null == sharedInstance) {
            sharedInstance = new AdobeNextGenerationLicensingManager();
        }
        return sharedInstance;
    }

    /**
     * This method gets entitlement status for the provided application ID. In the case that entitlement is unavailable for the appId
     * the response may contain the workflow to get the entitlement.
     * The cached profile of the session is used to tell whether the profile is fetched from the network.
     * @param clientAppId Application ID for which profile is required
     * @param workflowResult Result of workflow that the client obtained. Can be provided if available else null.
     * @param forceRefresh tells to refresh and fetch the latest profile from server
     *                   This will be asynchronous wrt to fetching the NGL profile
     * @param successBlock Block to be called when profile is fetched or workflow is find
     * @param errorBlock Block to be called for any error
     * @param handler Handler on which successblock or errorblock need to be called.
     */
    public void getNGLProfileStatus(String clientAppId, JSONObject workflowResult, boolean forceRefresh, final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> successBlock, final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock, final Handler handler) {
        // Both callbacks are needed because the session callbacks below call them without checks;
        // if either is null the request is only logged and nothing is fetched or notified.
        if (null != successBlock && null != errorBlock) {

            // A workflow result counts as user-triggered when its string form contains the enum
            // name of BANNER_WORKFLOW, for example a result JSON whose type field holds
            // "BANNER_WORKFLOW". This flag picks QueryCommerceNGLWorkflow over QueryNGLUserProfile
            // for every notification below.
            boolean userTriggeredPurchase = workflowResult != null && workflowResult.toString().contains(NGLWorkflowType.BANNER_WORKFLOW.name());
            AdobeLogger.log(Level.DEBUG, TAG, PAYWALL_NGL_1_CALL + (userTriggeredPurchase? BANNER:"") + "START Time : " + System.currentTimeMillis());
            // Checked before any notification so that automation runs send no listener events and
            // make no session call.
            final boolean isTestingPayWallAutomation = AdobePayWallHelper.getInstance().isAutomationTestingInProgress();

            if(isTestingPayWallAutomation){
                // The canned result goes straight to successBlock on the calling thread, ignoring
                // handler, clientAppId and forceRefresh.
                mockCallbackResultsForAutomation(userTriggeredPurchase, successBlock);
                return;
            }
            // Store name is the enum name of the configured app store and is attached to every
            // listener notification for this request.
            final String storeName = AdobeCSDKFoundation.getAppStoreName().name();
            notifyPayWallStateListenerForQueryWorkFlow(userTriggeredPurchase, AdobePayWallStateListener.PayWallStateProgress.onStart, clientAppId, workflowResult, null, forceRefresh, null, storeName,null);
            // fetchedFromNetwork tells listeners whether the answer will come from the network. It
            // stays true when forceRefresh is set or the cache is empty or unreadable. Example:
            // forceRefresh false with a cached profile present gives false.
            boolean fetchedFromNetwork = true;
            if (!forceRefresh) {
                JSONObject profileJson = null;
                try {
                    // A JSONException here is treated the same as an empty cache, so the flag
                    // stays true.
                    profileJson = session.getUserProfileFromCache();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != profileJson) {
                    fetchedFromNetwork = false;
                }
            }

            // Despite its name, finalForceRefresh holds fetchedFromNetwork and is what the
            // notifications report as isNetworkCall. The session call itself still receives the
            // caller's own forceRefresh.
            final boolean finalForceRefresh = fetchedFromNetwork;
            final boolean finalUserTriggeredPurchase = userTriggeredPurchase;
            // No app store params are sent on this path (third argument null). Results arrive
            // through the callbacks below, which the session dispatches with the given handler.
            session.getNGLUserProfile(clientAppId, workflowResult, null, forceRefresh, new IAdobeGenericCompletionCallback<JSONObject>() {
                @Override
                public void onCompletion(JSONObject jsonObject) {
                    AdobeLogger.log(Level.DEBUG, TAG, PAYWALL_NGL_1_CALL + (userTriggeredPurchase? BANNER:"") + "END Time : " + System.currentTimeMillis());
                    // The notification state mirrors the user-triggered flag so that a parse
                    // failure inside the helper is reported under the same state as the start
                    // event. On such a failure the helper also calls errorBlock and returns null.
                    ProfileStatus profileStatus = getProfileStatusFromNGLProfileJSON(jsonObject, errorBlock, finalUserTriggeredPurchase ? AdobePayWallStateListener.PayWallState.QueryCommerceNGLWorkflow : AdobePayWallStateListener.PayWallState.QueryNGLUserProfile, clientAppId, workflowResult, null, forceRefresh, null, AdobeCSDKFoundation.getAppStoreName().name());
                    final AdobeNGLProfileResult nglProfileResult = new AdobeNGLProfileResult(profileStatus, jsonObject);
                    // The success notification is sent before successBlock so that listeners see
                    // the outcome before the client reacts to it.
                    notifyPayWallStateListenerForQueryWorkFlow(finalUserTriggeredPurchase, AdobePayWallStateListener.PayWallStateProgress.onSuccess, clientAppId, workflowResult, null, finalForceRefresh, nglProfileResult, AdobeCSDKFoundation.getAppStoreName().name(),null);
                    successBlock.onCompletion(nglProfileResult);
                }
            }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                @Override
                public void onError(AdobeCSDKException error) {
                    AdobeLogger.log(Level.DEBUG, TAG, PAYWALL_NGL_1_CALL + (userTriggeredPurchase? BANNER:"") + "END Time : " + System.currentTimeMillis());
                    // On error, isNetworkCall is reported as whether the exception carries a
                    // server response rather than the precomputed flag.
                    notifyPayWallStateListenerForQueryWorkFlow(finalUserTriggeredPurchase, AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, workflowResult, null, error.getResponse()!=null, null , AdobeCSDKFoundation.getAppStoreName().name(),error);
                    errorBlock.onError(error);
                }
            }, handler);
        } else {
            AdobeLogger.log(Level.ERROR, TAG, SUCCESS_ERROR_CALLBACKS_NULL);
        }
    }

    /**
     * Synchronous variant of getNGLProfileStatus. Blocks the calling thread until the profile or an error is available.
     * @param clientAppId Application ID for which profile is required
     * @param forceRefresh tells to refresh and fetch the latest profile from server
     * @return the profile result
     * @throws AdobeCSDKException if fetching the profile failed
     */
    public AdobeNGLProfileResult getNGLProfileStatus(String clientAppId, boolean forceRefresh) throws AdobeCSDKException {
        // The lock and condition are local, so each blocking call waits only for its own
        // asynchronous request.
        final Lock lock = new ReentrantLock();
        final Condition done = lock.newCondition();
        // Local holder used because anonymous callbacks can only capture effectively final
        // variables. The boolean done here is separate from the Condition named done above.
        class EnclosingClassForOutput {
            AdobeNGLProfileResult userProfile = null;
            AdobeCSDKException userProfileError = null;
            boolean done = false;
        }
        final EnclosingClassForOutput output = new EnclosingClassForOutput();

        // A null handler is passed, so the callbacks run wherever the session dispatches them
        // rather than on a chosen looper.
        getNGLProfileStatus(clientAppId, null, forceRefresh, new IAdobeGenericCompletionCallback<AdobeNGLProfileResult>() {
            @Override
            public void onCompletion(AdobeNGLProfileResult result) {
                // The result is stored and the flag set under the lock before signalling, so the
                // waiting thread reads both values only after they are complete.
                lock.lock();
                output.userProfile = result;
                output.done = true;
                done.signal();
                lock.unlock();
            }
        }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
            @Override
            public void onError(AdobeCSDKException error) {
                lock.lock();
                output.userProfileError = error;
                output.done = true;
                done.signal();
                lock.unlock();
            }
        }, null);

        // The while loop on output.done, not the signal alone, ends the wait. If the callback
        // already ran before this lock was taken (for example the automation path, which calls
        // successBlock synchronously), the loop sees done true and never awaits, so a missed
        // signal cannot block the caller.
        lock.lock();
        try {
            while (!output.done) {
                try {
                    done.await();
                } catch (InterruptedException sender) {
                    AdobeLogger.log(Level.DEBUG, TAG, sender.getMessage(), sender);
                    // Restores the thread's interrupt flag after logging; the loop then goes back
                    // to waiting because the result has not arrived yet.
                    Thread.currentThread().interrupt();
                }
            }
        }
        finally {
            lock.unlock();
        }
        // An error recorded by onError is rethrown on the calling thread. Otherwise the stored
        // profile result is returned.
        if (output.userProfileError!=null) {
            throw output.userProfileError;
        }

        return output.userProfile;
    }

    /**
     * This method gets purchase status for the paid apps, In case of subscription apps this method provides entitlement
     * status.
     * @param clientAppId Application ID for which profile is required
     * @param subscriptionIds List of purchase receipts sent to the store params
     * @param successBlock Block to be called when profile is fetched or workflow is find
     * @param errorBlock Block to be called for any error
     * @param storeName Name of the store like google play
     * @param storeAppId Id of the app in the store
     * @param forceRefresh tells to refresh and fetch the latest profile from server
     *                   This will be asynchronous wrt to fetching the NGL profile
     * @param handler Handler on which successblock or errorblock need to be called.
     */
    public void getNGLProfileWithWorkflow(String clientAppId, List<String> subscriptionIds, IAdobeGenericCompletionCallback<AdobeNGLProfileResult> successBlock, IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock, String storeName, String storeAppId, boolean forceRefresh, Handler handler) {
        // Convenience overload that passes no profile query params; otherwise identical to the
        // full overload.
        getNGLProfileWithWorkflow(clientAppId, subscriptionIds, successBlock, errorBlock, storeName, storeAppId,forceRefresh,null,handler);
    }

    public void getNGLProfileWithWorkflow(String clientAppId, List<String> subscriptionIds, final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> successBlock, final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock, String storeName, String storeAppId, boolean forceRefresh, AdobeAccessProfileQueryParams profileQueryParams, Handler handler) {

        // In automation mode the canned workflow for the configured test case is returned to
        // successBlock at once, with no notifications and no session call.
        boolean isTestingPayWallAutomation = AdobePayWallHelper.getInstance().isAutomationTestingInProgress();
        if (isTestingPayWallAutomation) {
            AdobeNGLProfileResult workFlowBasedOnAutomationCase = getWorkFlowBasedOnAutomationtestCase();
            successBlock.onCompletion(workFlowBasedOnAutomationCase);
            return;
        }

        if (null != successBlock && null != errorBlock) {

            JSONObject appStoreParams;
            try {
                // Receipts are packed into a store params object, or null when there are no
                // non-empty receipts. A JSON failure ends the request: an onError notification is
                // sent under QueryCommerceNGLWorkflow, errorBlock is called, and no session call
                // is made.
                appStoreParams = buildAppStoreParamsJSON(subscriptionIds, storeName, storeAppId);
            }
            catch (JSONException e) {
                String errorDescription = "buildAppStoreParamsJSON : Error in creating appStoreParams JSON : " + e.getMessage();
                AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.RequestJSONCreationFailed, errorDescription);
                notifyPayWallStateListenerForQueryWorkFlow(true, AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, null, null, false, null, storeName,exception);
                errorBlock.onError(exception);
                e.printStackTrace();
                AdobeLogger.log(Level.DEBUG, TAG, "Error occured in creating JSONObject from list of receipts : " + e.getMessage());
                return;
            }
            final JSONObject finalAppStoreParams = appStoreParams;
            final String finalStoreName = storeName;
            AdobeLogger.log(Level.DEBUG, TAG, "PayWall NGL-1 START Time : " + System.currentTimeMillis());


            // This path always reports as user-triggered (QueryCommerceNGLWorkflow) and sends no
            // workflow JSON, only the store params.
            notifyPayWallStateListenerForQueryWorkFlow(true, AdobePayWallStateListener.PayWallStateProgress.onStart, clientAppId, null, appStoreParams, forceRefresh, null, storeName,null);

            // Same cache check as getNGLProfileStatus. Listeners are told the answer is from the
            // network unless forceRefresh is false and a cached profile exists.
            boolean fetchedFromNetwork = true;
            if(!forceRefresh){
                JSONObject cachedProfileJSONObject = null;
                try {
                    cachedProfileJSONObject = session.getUserProfileFromCache();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(cachedProfileJSONObject != null)
                    fetchedFromNetwork = false;
            }
            final boolean finalForceRefresh = fetchedFromNetwork;
            // Unlike getNGLProfileStatus, this call forwards the optional profileQueryParams and
            // the store params but no workflow result.
            session.getNGLUserProfile(clientAppId, null, appStoreParams, forceRefresh, profileQueryParams, new IAdobeGenericCompletionCallback<JSONObject>() {
                @Override
                public void onCompletion(JSONObject jsonObject) {
                    AdobeLogger.log(Level.DEBUG, TAG, "PayWall NGL-1 END Time : " + System.currentTimeMillis());


                    ProfileStatus profileStatus = getProfileStatusFromNGLProfileJSON(jsonObject, errorBlock, AdobePayWallStateListener.PayWallState.QueryCommerceNGLWorkflow, clientAppId, null, appStoreParams, finalForceRefresh, null, finalStoreName);
                    AdobeNGLProfileResult nglProfileResult = new AdobeNGLProfileResult(profileStatus, jsonObject);
                    try {
                        // The success notification carries the workflow JSON found in the result,
                        // or null if there is none. If serialising that workflow throws, it falls
                        // back to the whole profile JSON so that a notification is still sent.
                        notifyPayWallStateListenerForQueryWorkFlow(true, AdobePayWallStateListener.PayWallStateProgress.onSuccess, clientAppId, nglProfileResult.getWorkflow()==null?null:nglProfileResult.getWorkflow().getWorkflowJSONObject(), finalAppStoreParams, finalForceRefresh, nglProfileResult, finalStoreName,null);
                    } catch (JSONException e) {
                        notifyPayWallStateListenerForQueryWorkFlow(true, AdobePayWallStateListener.PayWallStateProgress.onSuccess, clientAppId, jsonObject, finalAppStoreParams, finalForceRefresh, nglProfileResult, finalStoreName,null);
                    }
                    successBlock.onCompletion(nglProfileResult);
                }
            }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                @Override
                public void onError(AdobeCSDKException error) {
                    AdobeLogger.log(Level.DEBUG, TAG, "PayWall NGL-1 END Time : " + System.currentTimeMillis());
                    // Error notification and errorBlock both use the same precomputed network flag
                    // and store name as the start event.
                    notifyPayWallStateListenerForQueryWorkFlow(true, AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, null , finalAppStoreParams, finalForceRefresh, null, finalStoreName, error);
                    errorBlock.onError(error);
                }
            }, handler);
        } else {
            AdobeLogger.log(Level.ERROR, TAG, SUCCESS_ERROR_CALLBACKS_NULL);
        }
    }

    /**
     * Builds a fake profile result from the automation test case. RESTORE and CHANGE_ID give
     * Unavailable with an app-store workflow built from the case's params;
     * START_PURCHASE_FOR_PAID_APPS gives Unavailable with the banner workflow response; NULL gives
     * Available with a temporary licence.
     */
    private AdobeNGLProfileResult getWorkFlowBasedOnAutomationtestCase() {

        AdobePayWallAutomationTestCase payWallAutomationTestCase = AdobePayWallHelper.getInstance().getPayWallAutomationTestCase();
        // Starting from a result with null status and JSON means any other test case, or a
        // JSONException before a field is set, returns that empty result.
        AdobeNGLProfileResult adobeNGLProfileResult = new AdobeNGLProfileResult(null, null);
        try {
            switch (payWallAutomationTestCase.getTestWorkflowToBeReturnedByNGL()) {
                case RESTORE:
                    adobeNGLProfileResult.setProfileStatus(ProfileStatus.AdobeNextGenerationProfileStatusUnavailable);
                    adobeNGLProfileResult.setWorkFlow(new Workflow(NGLWorkflowType.APP_STORE_WORKFLOW, null, Workflow.NGLId.RESTORE_PURCHASE, null, null, payWallAutomationTestCase.getRestoreParamsForNGL()));
                    break;
                case CHANGE_ID:
                    adobeNGLProfileResult.setProfileStatus(ProfileStatus.AdobeNextGenerationProfileStatusUnavailable);
                    adobeNGLProfileResult.setWorkFlow(new Workflow(NGLWorkflowType.APP_STORE_WORKFLOW, null, Workflow.NGLId.CHANGE_ID, null, null, payWallAutomationTestCase.getChangeIdParamsForNGL()));
                    break;
                case START_PURCHASE_FOR_PAID_APPS:
                    // This case replaces the object instead of setting fields, so the result is
                    // built from the banner response JSON itself.
                    adobeNGLProfileResult = new AdobeNGLProfileResult(ProfileStatus.AdobeNextGenerationProfileStatusUnavailable,payWallAutomationTestCase.getBannerWorkFlowResponse());
                    break;
                case NULL:
                    adobeNGLProfileResult.setProfileStatus(ProfileStatus.AdobeNextGenerationProfileStatusAvailable);
                    adobeNGLProfileResult.setProfileJSONObject(payWallAutomationTestCase.getNGLTemporaryLicence());
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adobeNGLProfileResult;
    }

    /**
     * This method gets the entitlement status for given Workflow
     * @param clientAppId Application ID for which profile is required
     * @param subscriptionIds List of purchase receipts sent to the store params
     * @param workflowResult Workflow result that the client obtained. The method will post the workflow result to the server
     * @param successBlock Block to be called when getNGLProfileWithWorkflow call is successful
     * @param errorBlock Block to be called for any error
     * @param storeName Name of the store like google play
     * @param storeAppId Id of the app in the store
     * @param handler Handler on which successblock or errorblock need to be called.
     */
    public void getNGLProfileWithWorkflow(String clientAppId, List<String> subscriptionIds, Workflow workflowResult, final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> successBlock, final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock, String storeName, String storeAppId, Handler handler) {

        // In automation mode a temporary licence is returned as Available, but only when a
        // workflow with a response was passed. Otherwise the method returns with neither callback
        // called.
        boolean isTestingPayWallAutomation = AdobePayWallHelper.getInstance().isAutomationTestingInProgress();
        if(isTestingPayWallAutomation){
            if(workflowResult != null && workflowResult.getResponse() != null) {
                try {
                    AdobeNGLProfileResult adobeNGLProfileResult = new AdobeNGLProfileResult(ProfileStatus.AdobeNextGenerationProfileStatusAvailable, AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getNGLTemporaryLicence());
                    successBlock.onCompletion(adobeNGLProfileResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String errorDescription = "getNGLProfileWithWorkflow : Error in creating dummy profile JSONObject : " + e.getMessage();
                    AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed, errorDescription);
                    errorBlock.onError(exception);
                }
            }

            return;
        }
        if (null != successBlock && null != errorBlock) {

            JSONObject workflowJson = null;
            try {
                // A null workflowResult is allowed and sends no workflow JSON. If serialising the
                // result fails, onError is sent under ReportCommerceNGLWorkflowResult and
                // errorBlock is called before any session work.
                workflowJson = workflowResult != null ? workflowResult.getWorkflowResultJSONObject(): null;

            } catch (JSONException e) {
                String errorDescription = "getNGLProfileWithWorkflow : Error in creating workflow result JSONObject : " + e.getMessage();
                AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed, errorDescription);
                notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, null, workflowResult, null, storeName, exception);
                errorBlock.onError(exception);
                return;
            }

            JSONObject appStoreParams;
            try {
                // Same receipt packing as the query path; an empty or all-blank receipt list gives
                // null store params rather than an error.
                appStoreParams = buildAppStoreParamsJSON(subscriptionIds, storeName, storeAppId);
            }
            catch (JSONException e) {
                String errorDescription = "buildAppStoreParamsJSON : Error in creating appStoreParams JSON : " + e.getMessage();
                AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.RequestJSONCreationFailed, errorDescription);
                notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, null, workflowResult, null, storeName, exception);
                errorBlock.onError(exception);
                e.printStackTrace();
                AdobeLogger.log(Level.DEBUG, TAG, "Error occured in creating JSONObject from list of receipts : " + e.getMessage());
                return;
            }


            final JSONObject finalAppStoreParams = appStoreParams;
            final JSONObject finalWorkflowJson = workflowJson;
            final String finalStoreName = storeName;
            AdobeLogger.log(Level.DEBUG, TAG, "PayWall NGL-2 Start Time : " + System.currentTimeMillis());

            // Posting a workflow result is reported under ReportCommerceNGLWorkflowResult, whose
            // start event carries details only when workflowResult is non-null.
            notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress.onStart, clientAppId, finalAppStoreParams, workflowResult, null, storeName, null);

            // forceRefresh is always true here, so the posted workflow result is sent to the
            // server instead of being answered from the cache.
            session.getNGLUserProfile(clientAppId, workflowJson, appStoreParams, true, new IAdobeGenericCompletionCallback<JSONObject>() {
                @Override
                public void onCompletion(JSONObject jsonObject) {
                    AdobeLogger.log(Level.DEBUG, TAG, "PayWall NGL-2 END Time : " + System.currentTimeMillis());

                    // isNetworkCall is passed as true to match the forced refresh, and the
                    // original Workflow is handed over so that a parse failure can report it.
                    ProfileStatus profileStatus = getProfileStatusFromNGLProfileJSON(jsonObject, errorBlock, AdobePayWallStateListener.PayWallState.ReportCommerceNGLWorkflowResult, clientAppId, finalWorkflowJson, finalAppStoreParams, true, workflowResult, finalStoreName);

                    AdobeNGLProfileResult nglProfileResult = new AdobeNGLProfileResult(profileStatus, jsonObject);
                    notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress.onSuccess, clientAppId, finalAppStoreParams, workflowResult, nglProfileResult, finalStoreName, null);
                    successBlock.onCompletion(nglProfileResult);
                }
            }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                @Override
                public void onError(AdobeCSDKException error) {
                    AdobeLogger.log(Level.DEBUG, TAG, "PayWall NGL-2 END Time : " + System.currentTimeMillis());
                    notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, finalAppStoreParams, workflowResult, null, finalStoreName, error);
                    errorBlock.onError(error);
                }
            }, handler);
        } else {
            AdobeLogger.log(Level.ERROR, TAG, SUCCESS_ERROR_CALLBACKS_NULL);
        }
    }

    /**
     * Get the NGL result from the session cache
     * @return AdobeNGLProfileResult built from the cached profile, or null if there is no cached profile
     * or it could not be parsed
     */
    public AdobeNGLProfileResult getNGLUserProfileFromCache() {
        // Uses the same NGLProfileHelper parsing as the network paths, but sends no listener
        // notification and calls no callback; a parse failure is only logged.
        try {
            JSONObject profileJSON = session.getUserProfileFromCache();
            if (profileJSON == null) return null;

            ProfileStatus profileStatus = NGLProfileHelper.getProfileStatusFromProfileJson(profileJSON);
            return new AdobeNGLProfileResult(profileStatus, profileJSON);
        } catch (JSONException e) {
            AdobeLogger.log(Level.ERROR, TAG, e.getMessage());
            return null;
        }
    }

    //This method returns the ProfileStatus from the profileJSON
    //On a parsing error the listener is notified, the errorBlock is called and null is returned
    private ProfileStatus getProfileStatusFromNGLProfileJSON(JSONObject profileJSON, final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock, AdobePayWallStateListener.PayWallState notificationState, String clientAppId, JSONObject workflowJson, JSONObject appStoreParams, boolean isNetworkCall, Workflow workflowBase, String storeName){
        // The extra parameters are used only when parsing fails, to build the error notification.
        try {
            final ProfileStatus profileStatus = NGLProfileHelper.getProfileStatusFromProfileJson(profileJSON);
            return profileStatus;
        }
        catch (JSONException e) {
            AdobeLogger.log(Level.ERROR, TAG, "Error in parsing the ngl Profile Json : " + e.getMessage());
            String errorMessage = " getProfileStatusFromNGLProfileJSON : Error in parsing the ngl Profile Json";
            final AdobeNextGenerationLicensingException caughtException = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed, errorMessage);
            // User-triggered means the query-commerce state only. QueryNGLUserProfile and
            // QueryCommerceNGLWorkflow go to the workflow notifier (user-triggered true only for
            // the commerce state), ReportCommerceNGLWorkflowResult goes to the entitlement
            // notifier, and other states send nothing.
            boolean isUserTriggered = notificationState == AdobePayWallStateListener.PayWallState.QueryCommerceNGLWorkflow;
            switch (notificationState){
                case QueryNGLUserProfile:
                case QueryCommerceNGLWorkflow:
                    notifyPayWallStateListenerForQueryWorkFlow(isUserTriggered, AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, workflowJson, appStoreParams, isNetworkCall, null, storeName,caughtException);
                    break;
                case ReportCommerceNGLWorkflowResult:
                    notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress.onError, clientAppId, appStoreParams, workflowBase, null, storeName, caughtException);
                    break;
                default:
                    break;
            }
            errorBlock.onError(caughtException);
            return null;
        }
    }

    /**
     * Returns null for a null or empty list, or when every entry is null or empty. Example: ["a",
     * "", null, "b"] gives subscriptionData ["a","b"] together with the given store name and store
     * app id.
     */
    private JSONObject buildAppStoreParamsJSON(List<String> subscriptionList, String storeName, String storeAppId) throws JSONException{
        if(subscriptionList == null || subscriptionList.isEmpty())
            return null;

        JSONObject appStoreParams = new JSONObject();
        JSONArray receiptList = new JSONArray();
        for (String subscriptionId: subscriptionList) {
            // TextUtils.isEmpty is true for both null and "", so neither kind of receipt reaches
            // the array.
            if(TextUtils.isEmpty(subscriptionId))
                continue;
            receiptList.put(subscriptionId);
        }
        if(receiptList.length() == 0){
            return null;
        }
        appStoreParams.put("subscriptionData", receiptList);
        // With org.json, putting a null value removes the key, so a null storeName or storeAppId
        // leaves that key out of the object.
        appStoreParams.put("storeName", storeName);
        appStoreParams.put("storeAppId", storeAppId);

        return appStoreParams;
    }

    /**
     * Builds listener parameters for reporting a workflow result. The state is always
     * ReportCommerceNGLWorkflowResult, and the network flag passed to the builders is always true.
     * A notification is always sent, even when no progress-specific details were added.
     */
    private void notifyPayWallStateListenerForQueryEntitlement(AdobePayWallStateListener.PayWallStateProgress notificationProgress, String clientAppId, JSONObject appStoreParams, Workflow workflowBase,  AdobeNGLProfileResult profileResult, String storeName, AdobeCSDKException exception){
        long startTimeInMillis = System.currentTimeMillis();
        AdobePayWallStateListener.PayWallState notificationState = AdobePayWallStateListener.PayWallState.ReportCommerceNGLWorkflowResult;

        AdobePayWallStateListener.PayWallStateParameters profileStatusParameters = AdobePayWallStateListener.PayWallStateParametersBuilder.build(AdobePayWallStateListener.DataSource.NGL, notificationState, storeName, startTimeInMillis);

        switch (notificationProgress){
            case onStart:
                // The start event gets entitlement details only when a Workflow was supplied;
                // otherwise the base parameters (source, state, store, timestamp) are sent.
                if(workflowBase != null){
                    profileStatusParameters = profileStatusParameters.forNGLQueryEntitlement(clientAppId, workflowBase, appStoreParams, true);
                }
                break;
            case onSuccess:
                profileStatusParameters = profileStatusParameters.forNGLQueryDone(clientAppId, profileResult, appStoreParams, true);
                break;
            case onError:
                // The error event gets details only when both the exception and the Workflow are
                // present, so a failure without a Workflow is reported with base parameters only.
                if(exception != null && workflowBase != null)
                    profileStatusParameters = profileStatusParameters.forNGLQueryEntitlementError(clientAppId, workflowBase, appStoreParams, true, exception);
                break;
        }

        AdobePayWallHelper.getInstance().notifyPayWallStateListenerApiNotForClientApp(AdobePayWallStateListener.DataSource.NGL, notificationState, notificationProgress, profileStatusParameters);
    }

    /**
     * Builds listener parameters for a profile or workflow query. isUserTrigger picks
     * QueryCommerceNGLWorkflow or QueryNGLUserProfile, and the timestamp is taken when the
     * notification is built, not when the request began.
     */
    private void notifyPayWallStateListenerForQueryWorkFlow(boolean isUserTrigger, AdobePayWallStateListener.PayWallStateProgress notificationProgress, String clientAppId, JSONObject workflowJson, JSONObject appStoreParams, boolean isNetworkCall, AdobeNGLProfileResult profileResult, String storeName, AdobeCSDKException exception){
        long startTimeInMillis = System.currentTimeMillis();
        AdobePayWallStateListener.PayWallState notificationState = isUserTrigger ? AdobePayWallStateListener.PayWallState.QueryCommerceNGLWorkflow : AdobePayWallStateListener.PayWallState.QueryNGLUserProfile;

        AdobePayWallStateListener.PayWallStateParameters profileStatusParameters = AdobePayWallStateListener.PayWallStateParametersBuilder.build(AdobePayWallStateListener.DataSource.NGL, notificationState, storeName, startTimeInMillis);

        switch (notificationProgress){
            case onStart:
                profileStatusParameters = profileStatusParameters.forNGLQueryWorkflow(clientAppId, workflowJson, appStoreParams, isNetworkCall);
                break;
            case onSuccess:
                profileStatusParameters = profileStatusParameters.forNGLQueryDone(clientAppId, profileResult, appStoreParams, isNetworkCall);
                break;
            case onError:
                // A null exception leaves the error event with base parameters only; the
                // notification itself is still sent.
                if(exception != null)
                    profileStatusParameters = profileStatusParameters.forNGLQueryWorkflowError(clientAppId, workflowJson, appStoreParams, isNetworkCall, exception);
                break;
        }

        AdobePayWallHelper.getInstance().notifyPayWallStateListenerApiNotForClientApp(AdobePayWallStateListener.DataSource.NGL, notificationState, notificationProgress, profileStatusParameters);
    }

    /**
     * Canned answer for getNGLProfileStatus during automation: user-triggered requests get
     * Unavailable with the banner workflow response, all others get Available with the temporary
     * licence. If building either JSON throws, the exception is only printed and successBlock is
     * not called.
     */
    private void mockCallbackResultsForAutomation(boolean isUserTrigger, final IAdobeGenericCompletionCallback<AdobeNGLProfileResult> successBlock) {
        try {
            AdobeNGLProfileResult profileResult;
            if(isUserTrigger)
                profileResult = new AdobeNGLProfileResult(ProfileStatus.AdobeNextGenerationProfileStatusUnavailable, AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getBannerWorkFlowResponse());
            else
                profileResult =  new AdobeNGLProfileResult(ProfileStatus.AdobeNextGenerationProfileStatusAvailable, AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getNGLTemporaryLicence());

            successBlock.onCompletion(profileResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
