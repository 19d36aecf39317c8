/*
 * Wraps a cloud service session that talks to the AIS backend for a paywall: it fetches a product
 * catalog with base prices and submits store purchase receipts as claims. Both public operations
 * follow the same path: announce onStart to the paywall state listener, short-circuit with canned
 * data while automation testing runs, lazily set up the service, refuse when offline, build a URL
 * relative to the service base, then run the request through getResponseFor. The outcome is turned
 * into a listener notification plus a success or error callback. A single shared instance lives in
 * a static field, and its forceFailClaim flag changes only the claim path.
 */
package com.adobe.creativesdk.foundation.paywall.ais;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudEndpoint;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceSession;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceType;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkRequestPriority;
import com.adobe.creativesdk.foundation.internal.net.IAdobeNetworkCompletionHandler;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;
import com.adobe.creativesdk.foundation.paywall.AdobePayWallHelper;
import com.adobe.creativesdk.foundation.paywall.ais.dao.AISProductCatalogResponse;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISErrorCode;
import com.adobe.creativesdk.foundation.paywall.ais.error.AISException;
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo;
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener;
import com.google.gson.JsonParseException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the cloud session, so getService, configureEndpoint, the endpoint lookup and the post
 * helpers come from the base class; the private constructor forces callers through
 * getSharedSession.
 */
public class AdobeAppStoreIntegrationSession extends AdobeCloudServiceSession {
    private static final String TAG = AdobeAppStoreIntegrationSession.class.getSimpleName();

    /* Automation Testing : To test the PayWall flow, we force the Claim Purchase Failure. */
    private boolean forceFailClaim = false;

    /**
     * Holds the one instance handed out by getSharedSession; it is built on first access and is
     * not replaced afterwards.
     */
    private static AdobeAppStoreIntegrationSession sharedSession;

    /**
     * The resolved endpoint goes straight to the base session; instances come only from
     * getSharedSession.
     */
    private AdobeAppStoreIntegrationSession(AdobeCloudEndpoint endpoint) {
        super(endpoint);
    }

    /**
     * Creates the session lazily from the endpoint resolved at that moment; later calls return the
     * same object, and only setUpService reconfigures its endpoint.
     */
    public static AdobeAppStoreIntegrationSession getSharedSession() {
        if (null == sharedSession) {
            AdobeCloudEndpoint cloudEndpoint = getServiceEndpoint();
            sharedSession = new AdobeAppStoreIntegrationSession(cloudEndpoint);
        }
        return sharedSession;
    }

    /**
     * Resolves the endpoint through the inherited lookup under the AIS service type. It passes one
     * production base address, the same staging address in two slots and null for the remaining
     * options; the base class decides which address applies.
     */
    private static AdobeCloudEndpoint getServiceEndpoint() {
        return getServiceEndpoint(null,
                "https://ais.adobe.io",
                "https://ais-stage.adobe.io",
                "https://ais-stage.adobe.io",
                null, null,
                AdobeCloudServiceType.AdobeCloudServiceTypeAIS);
    }

    // re-configure endpoint
    private void refreshEndpoint() {
        // Resolves the endpoint afresh rather than reusing the one from construction, so whatever
        // the inherited lookup returns now replaces the current configuration.
        configureEndpoint(getServiceEndpoint());
    }

    /**
     * Both public requests call this while getService() is still null, so it serves as lazy
     * initialisation as well as an explicit reset.
     */
    @Override
    public void setUpService() {
        refreshEndpoint();
    }

    /**
     * Affects only claimReceipt: when true, a claim fails with ErrorFromAISServer after the online
     * check and before any request is built. The flag stays set until it is cleared.
     */
    public void setForceFailClaim(boolean forceFailClaim) {
        this.forceFailClaim = forceFailClaim;
    }

    /**
     * Joins a path onto a base by dropping one leading slash from the path and one trailing slash
     * from the base, then inserting exactly one. For example, path "v3/claim" with base "host/api"
     * has nothing to strip and gives "host/api/v3/claim". Only one slash goes from each end, so
     * path "//x" with base "host//" gives "host///x".
     */
    private static String getRelativeTo(String url1, String baseURL2) {
        if (url1.startsWith("/")) {
            url1 = url1.substring(1);
        }
        if (baseURL2.endsWith("/")) {
            // When the string ends in a slash, lastIndexOf finds that final character, so the
            // substring drops just that one slash.
            int lastSlashIndex = baseURL2.lastIndexOf('/');
            baseURL2 = baseURL2.substring(0, lastSlashIndex);
        }
        return baseURL2 + "/" + url1;
    }

    /*=============================================================================
     |  Provide product catalog info with base price from AIS
     *===========================================================================*/
    public AdobeNetworkHttpTaskHandle getProductCatalogs(@NonNull final String applicationId,
                                                         @NonNull final String storeName,
                                                         @Nullable final String paywallOfferGroupId,
                                                         @Nullable final IAdobeGenericCompletionCallback<AISProductCatalogResponse> successBlock,
                                                         @Nullable final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock,
                                                         @Nullable final Handler handlerToPostOn) {

        // parallel method for notification in case someone subscribe for PayWallState updates
        notifyPayWallStateListenerForProductDetails(AdobePayWallStateListener.PayWallStateProgress.onStart, applicationId, null, null, null, storeName);

        // During automation testing the catalog is parsed from the test case's canned JSON and
        // handed to successBlock synchronously on the calling thread. This skips the handler, the
        // network and any onSuccess notification; null is returned because no task exists.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            AISProductCatalogResponse productCatalogResponse = AISProductCatalogResponse.parseJSON(
                    AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getAISProductDetails());
            successBlock.onCompletion(productCatalogResponse);
            return null;
        }

        // initialize service if required
        if(getService() == null) {
            // getService() is null until an endpoint has been configured; setting it up here lets
            // a first call work without an earlier explicit setUpService.
            setUpService();
        }

        // The service is checked again after setup because it can still be null. Either condition
        // yields a NetworkOffline error whose message records both states; it is reported to the
        // listener and posted to errorBlock through the handler.
        if (!(AdobeNetworkReachabilityUtil.isOnline()) || getService() == null) {
            AISException aisError = new AISException(AISErrorCode.NetworkOffline,
                    "getProductCatalogs : network online = " + AdobeNetworkReachabilityUtil.isOnline() + " service null = " + (getService() == null), null);

            notifyPayWallStateListenerForProductDetails(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, null, aisError, null, storeName);
            postResponseToErrorBlock(aisError, errorBlock, handlerToPostOn);
            return null;
        }

        final URL httpRequestURL;
        try {
            // relative to baseURL of service, e.g. base "https://host/" and "/ais/v3/products" ==> "https://host/ais/v3/products"
            String relativeURL = getRelativeTo("/ais/v3/products", getService().baseURL().toString());
            httpRequestURL = new URL(relativeURL);
        } catch (MalformedURLException e) {
            AdobeLogger.log(Level.DEBUG, TAG, null, e);
            // A malformed base address ends the call with only a debug log; the caller learns of
            // this case from the null return alone.
            return null;
        }

        AdobeNetworkHttpRequest httpRequest = new AdobeNetworkHttpRequest();
        httpRequest.setUrl(httpRequestURL);

        httpRequest.setRequestProperty("Content-Type", "application/json");
        httpRequest.setRequestMethod(AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET);

        // Query parameters carry the app and store. offer_group_id is added only for a non-null
        // id, so a null id simply leaves it out of the query.
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("app_id", applicationId);
        queryParams.put("store_name", storeName);
        if (paywallOfferGroupId != null) {
            queryParams.put("offer_group_id", paywallOfferGroupId);
        }

        httpRequest.setQueryParams(queryParams);

        // network completion handler
        IAdobeNetworkCompletionHandler completionHandler = new IAdobeNetworkCompletionHandler() {

            @Override
            public void onSuccess(AdobeNetworkHttpResponse httpResponse) {
                AdobeLogger.log(Level.DEBUG, TAG, "PayWall AIS products " + httpResponse.getRequestId() + " END Time : " + System.currentTimeMillis());

                // The body is parsed into a catalog only when the status is 200; any other
                // status is reported as an error from the server.
                if (httpResponse.getStatusCode() == 200) {
                    final AISProductCatalogResponse productCatalogResponse;
                    try {
                        // A JsonParseException from parsing the body becomes
                        // ResponseJSONParsingFailed; only that exception type is caught here.
                        productCatalogResponse = AISProductCatalogResponse.parseJSON(httpResponse.getDataString());
                    } catch (JsonParseException e) {
                        AISException parseError = new AISException(AISErrorCode.ResponseJSONParsingFailed, "getProductCatalogs : parsing of response failed",
                                null);

                        notifyPayWallStateListenerForProductDetails(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, null, parseError, httpResponse, storeName);
                        // Unlike the other outcomes, this error reaches errorBlock directly on the
                        // thread running the completion handler instead of through
                        // postResponseToErrorBlock.
                        errorBlock.onError(parseError);
                        return;
                    }

                    notifyPayWallStateListenerForProductDetails(AdobePayWallStateListener.PayWallStateProgress.onSuccess, applicationId, productCatalogResponse, null, httpResponse, storeName);
                    postResponseToSuccessBlock(productCatalogResponse, successBlock, handlerToPostOn);
                } else {
                    // Any status other than 200, including other 2xx codes such as 202, becomes
                    // ErrorFromAISServer with the status in the message.
                    AISException aisError = new AISException(AISErrorCode.ErrorFromAISServer, "getProductCatalogs : status " + httpResponse.getStatusCode(), null);
                    notifyPayWallStateListenerForProductDetails(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, null, aisError, httpResponse, storeName);
                    postResponseToErrorBlock(aisError, errorBlock, handlerToPostOn);
                }
            }

            @Override
            public void onError(AdobeNetworkException e) {
                AdobeLogger.log(Level.DEBUG, TAG, "PayWall AIS products END Time : " + System.currentTimeMillis() + "\n" + e.getDescription());

                // Wraps the network exception so the AIS error keeps it as its cause;
                // e.getResponse() passes along whatever response the exception holds, and the
                // listener helper needs only the exception for onError.
                AISException aisError = new AISException(e, "getProductCatalogs : network exception = " + e.getDescription());

                notifyPayWallStateListenerForProductDetails(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, null, aisError, e.getResponse(), storeName);

                postResponseToErrorBlock(aisError, errorBlock, handlerToPostOn);
            }
        };

        // The START and END log lines use the same clock, so their difference gives the round-trip
        // time in milliseconds.
        AdobeLogger.log(Level.DEBUG, TAG, "PayWall AIS products START Time : " + System.currentTimeMillis());

        // request execution for response
        return getResponseFor(httpRequest, null, completionHandler, handlerToPostOn);
    }

    /*=============================================================================
     |  Do the receipt verification with AIS server
     |
     *===========================================================================*/
    public AdobeNetworkHttpTaskHandle claimReceipt(@NonNull final PurchaseInfo purchaseInfo,
                                                   @NonNull final String applicationId, @NonNull final String storeName, final boolean isRestoreFlow,
                                                   @Nullable final IAdobeGenericCompletionCallback<String> successBlock,
                                                   @Nullable final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock,
                                                   @Nullable final Handler handlerToPostOn) {

        // parallel method for notification in case someone subscribe for PayWallState updates
        notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onStart, applicationId, purchaseInfo, isRestoreFlow, null, null, storeName);

        // The automation short-circuit returns the test case's purchase token straight to
        // successBlock on the calling thread; no body is built and no onSuccess notification is
        // sent.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress()) {
            successBlock.onCompletion(AdobePayWallHelper.getInstance().getPayWallAutomationTestCase().getPurchaseToken());
            return null;
        }

        // initialize service if required
        if(getService() == null) {
            // Same lazy setup as in the catalog request.
            setUpService();
        }

        // An offline state or an unset service ends the claim with NetworkOffline before the
        // force-fail check, so the test flag never masks a connectivity error.
        if (!(AdobeNetworkReachabilityUtil.isOnline()) || getService() == null) {
            AISException aisException = new AISException(AISErrorCode.NetworkOffline,
                    "claimReceipt : network online = " + AdobeNetworkReachabilityUtil.isOnline() + " service null = " + (getService() == null), null);

            notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, purchaseInfo, isRestoreFlow, aisException, null, storeName);
            postResponseToErrorBlock(aisException, errorBlock, handlerToPostOn);
            return null;
        }

        // Test hook: the error goes to errorBlock directly on the caller's thread rather than
        // through the handler, and no network request is made.
        if (forceFailClaim) {
            AISException aisException = new AISException(AISErrorCode.ErrorFromAISServer, "claimReceipt : failing on developer request", null);

            notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, purchaseInfo, isRestoreFlow, aisException, null, storeName);
            errorBlock.onError(aisException);
            return null;
        }

        final URL httpRequestURL;
        try {
            // relative to baseURL of service, e.g. base "https://host/" and "/ais/v3/claim" ==> "https://host/ais/v3/claim"
            String relativeURL = getRelativeTo("/ais/v3/claim", getService().baseURL().toString());
            httpRequestURL = new URL(relativeURL);
        } catch (MalformedURLException e) {
            AdobeLogger.log(Level.DEBUG, TAG, null, e);
            // As with the catalog, a bad base address reaches the caller only as a null handle.
            return null;
        }

        AdobeNetworkHttpRequest httpRequest = new AdobeNetworkHttpRequest();
        // Only the claim request carries the client-description headers; the catalog request does
        // not.
        addAdditionalHeaders(httpRequest);
        httpRequest.setUrl(httpRequestURL);

        httpRequest.setRequestProperty("Content-Type", "application/json");
        httpRequest.setRequestMethod(AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST);

        try {
            // Body building can throw JSONException, for example when the purchase's original JSON
            // is not valid JSON. That is mapped to RequestJSONCreationFailed and delivered to
            // errorBlock directly.
            byte[] body = createClaimReceiptBody(purchaseInfo, applicationId, storeName, isRestoreFlow);
            httpRequest.setBody(body);
        } catch (JSONException e) {
            AISException aisError = new AISException(AISErrorCode.RequestJSONCreationFailed, "createClaimReceiptBody : request body creation failed", null);
            notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, purchaseInfo, isRestoreFlow, aisError, null, storeName);
            errorBlock.onError(aisError);
            e.printStackTrace();
            return null;
        }

        // network completion handler
        IAdobeNetworkCompletionHandler completionHandler = new IAdobeNetworkCompletionHandler() {

            @Override
            public void onSuccess(AdobeNetworkHttpResponse httpResponse) {
                AdobeLogger.log(Level.DEBUG, TAG, "PayWall AIS claim " +httpResponse.getRequestId() + " END Time : " + System.currentTimeMillis());

                // Both 200 and 202 count as a successful claim. Success returns the purchase token
                // from purchaseInfo, not data from the response body, and calls successBlock
                // directly instead of posting it to the handler.
                if (httpResponse.getStatusCode() == 200 || httpResponse.getStatusCode() == 202) {
                    notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onSuccess, applicationId, purchaseInfo, isRestoreFlow, null, httpResponse, storeName);
                    successBlock.onCompletion(purchaseInfo.getPurchaseToken());
                } else {
                    // Any other status, such as 400 or 204, becomes ErrorFromAISServer carrying
                    // the status code and is posted through the handler.
                    AISException aisException = new AISException(AISErrorCode.ErrorFromAISServer, "claimReceipt : status " + httpResponse.getStatusCode(), null);
                    notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, purchaseInfo, isRestoreFlow, aisException, httpResponse, storeName);
                    postResponseToErrorBlock(aisException, errorBlock, handlerToPostOn);
                }
            }

            @Override
            public void onError(AdobeNetworkException e) {
                AdobeLogger.log(Level.DEBUG, TAG, "PayWall AIS claim END Time : " + System.currentTimeMillis() + "\n" + e.getDescription());

                // Network failures keep the original exception as the cause, matching the catalog
                // path.
                AISException aisException = new AISException(e, "claimReceipt : network error = " + e.getDescription());

                notifyPayWallStateListenerForClaimPurchase(AdobePayWallStateListener.PayWallStateProgress.onError, applicationId, purchaseInfo, isRestoreFlow, aisException, e.getResponse(), storeName);

                postResponseToErrorBlock(aisException, errorBlock, handlerToPostOn);
            }
        };

        AdobeLogger.log(Level.DEBUG, TAG, "PayWall AIS claim START Time : " + System.currentTimeMillis());

        // request execution for response
        return getResponseFor(httpRequest, null, completionHandler, handlerToPostOn);
    }

    /**
     * Adds headers that describe the client: OS name and release, app version, device type and
     * model, and the SDK version. The app version falls back from the product version to the
     * application version and finally to "0", so that header is never null.
     */
    private void addAdditionalHeaders(AdobeNetworkHttpRequest httpRequest) {
        httpRequest.setRequestProperty("os-name", "ANDROID");
        httpRequest.setRequestProperty("os-version", Build.VERSION.RELEASE);
        String appVersion = Util.getProductVersion();
        if(appVersion == null) {
            appVersion = AdobeCSDKFoundation.getApplicationVersion();
        }
        if(appVersion == null) {
            appVersion = "0";
        }
        httpRequest.setRequestProperty("app-version", appVersion);
        httpRequest.setRequestProperty("device-type", Util.getDeviceType());
        httpRequest.setRequestProperty("device-model", Util.getDeviceName());
        httpRequest.setRequestProperty("csdk-version", AdobeCSDKFoundation.getVersion());
    }

    /**
     * Builds the claim payload as UTF-8 JSON bytes. The top level holds app_id, product_id,
     * store_name, receipt, signature, is_restore and price_info. The receipt is the purchase's
     * original JSON, possibly enriched, serialised back to text so it travels as a JSON string
     * value rather than a nested object.
     */
    private byte[] createClaimReceiptBody(@NonNull final PurchaseInfo purchaseInfo,
                                          @NonNull final String applicationID, @NonNull final String storeName, final boolean isRestoreFlow) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("app_id", applicationID);
        obj.put("product_id", purchaseInfo.getProductId());
        obj.put("store_name", storeName);

        // Parsing the stored purchase JSON may throw JSONException, which propagates to the catch
        // in claimReceipt.
        JSONObject receiptJsonObj = new JSONObject(purchaseInfo.getPurchaseOriginalJson());

        // adding 1st check for non google app store payment flow
        if (!receiptJsonObj.has("mVerifyUrl") && storeName.equals("SAMSUNG")) {
            receiptJsonObj.put("mVerifyUrl", "https://iap.samsungapps.com/iap/getPurchaseReceipt.as?protocolVersion=5.0");
        }

        // TextUtils.isEmpty treats null and empty alike, so the base plan and offer ids are
        // written only when they hold text; otherwise any such key already in the receipt stays as
        // it was.
        if (!TextUtils.isEmpty(purchaseInfo.getBasePlanId())) {
            receiptJsonObj.put("basePlanId", purchaseInfo.getBasePlanId());
        }

        if (!TextUtils.isEmpty(purchaseInfo.getOfferId())) {
            receiptJsonObj.put("offerId", purchaseInfo.getOfferId());
        }

        obj.put("receipt", receiptJsonObj.toString()); // purchase original json
        obj.put("signature", purchaseInfo.getSignature());

        obj.put("is_restore", isRestoreFlow);

        // price_info carries the regular price and a nested intro_price object, both in the
        // purchase's single currency; the intro object is always present, whatever the
        // introductory values are.
        JSONObject priceInfo = new JSONObject();
        priceInfo.put("amount", purchaseInfo.getRegularPrice());
        priceInfo.put("currency_code", purchaseInfo.getPriceCurrency());

        JSONObject introPriceObject = new JSONObject();
        introPriceObject.put("amount", purchaseInfo.getIntroductoryPrice());
        introPriceObject.put("currency_code", purchaseInfo.getPriceCurrency());
        introPriceObject.put("num_intro_cycles", purchaseInfo.getIntroductoryPriceCycles());
        introPriceObject.put("intro_period", purchaseInfo.getIntroductoryPricePeriod());
        priceInfo.put("intro_price", introPriceObject);

        obj.put("price_info", priceInfo);

        // UTF-8 encoding matches the JSON content type set on the request.
        byte[] body = obj.toString().getBytes(Charsets.UTF_8);
        return body;
    }

    /**
     * Chooses the transfer style: a null path means an in-memory data request; with a path, GET
     * downloads to it and any other method uploads from it. Both callers in this class pass null,
     * so they always take the data route at NORMAL priority with the caller's handler.
     */
    protected AdobeNetworkHttpTaskHandle getResponseFor(AdobeNetworkHttpRequest httpRequest, String downloadOrUploadPath,
                                                        IAdobeNetworkCompletionHandler completionHandler,
                                                        @Nullable final Handler handlerToPostOn) {
        if (downloadOrUploadPath == null) {
            return getService().getResponseForDataRequest(httpRequest, AdobeNetworkRequestPriority.NORMAL,
                    completionHandler, handlerToPostOn);

        } else if (httpRequest.getRequestMethod() == AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET) {
            return getService().getResponseForDownloadRequest(httpRequest, downloadOrUploadPath, AdobeNetworkRequestPriority.NORMAL,
                    completionHandler, handlerToPostOn);
        } else {
            return getService().getResponseForUploadRequest(httpRequest, downloadOrUploadPath, AdobeNetworkRequestPriority.NORMAL,
                    completionHandler, handlerToPostOn);
        }
    }

    /*=============================================================================
     |  PayWall Helper methods
     |
     *===========================================================================*/

    /*===========================================================================
     | ClaimPurchase Notification
     |==========================================================================*/
    private void notifyPayWallStateListenerForClaimPurchase(@NonNull final AdobePayWallStateListener.PayWallStateProgress stateProgress,
                                                            @NonNull final String applicationId,
                                                            @NonNull final PurchaseInfo purchaseInfo,
                                                            final boolean isRestoreFlow,
                                                            @Nullable final AISException aisException,
                                                            @Nullable AdobeNetworkHttpResponse httpResponse,
                                                            @NonNull final String storeName) {
        // One timestamp is taken per notification and stamped into the base parameters.
        final long timestamp = System.currentTimeMillis();
        AdobePayWallStateListener.PayWallStateParameters payWallStateParameters;

        // The base parameters name AIS as the source, the ClaimPurchase state and the store; the
        // switch then specialises them for the progress stage.
        payWallStateParameters = AdobePayWallStateListener.PayWallStateParametersBuilder.build(
                AdobePayWallStateListener.DataSource.AIS,
                AdobePayWallStateListener.PayWallState.ClaimPurchase,
                storeName, timestamp);

        switch (stateProgress) {
            case onStart:
                payWallStateParameters = payWallStateParameters.forAISClaimPurchase(applicationId, purchaseInfo, isRestoreFlow);
                break;

            case onSuccess:
                // Success details need the HTTP response; if it is null, the base parameters are
                // sent unchanged.
                if (httpResponse != null) {
                    payWallStateParameters = payWallStateParameters.forAISClaimPurchaseDone(applicationId, purchaseInfo, isRestoreFlow, httpResponse);
                }
                break;

            case onError:
                // Error details need the exception; without it the listener again gets only the
                // base parameters.
                if (aisException != null) {
                    payWallStateParameters = payWallStateParameters.forAISClaimPurchaseError(applicationId, purchaseInfo, isRestoreFlow, aisException);
                }
                break;
        }

        // Sent for every progress value, specialised or not, through the helper's internal
        // listener entry point.
        AdobePayWallHelper.getInstance().notifyPayWallStateListenerApiNotForClientApp(
                AdobePayWallStateListener.DataSource.AIS, AdobePayWallStateListener.PayWallState.ClaimPurchase, stateProgress, payWallStateParameters);
    }


    /*===========================================================================
     | ProductPriceDetails Notification
     |==========================================================================*/
    private void notifyPayWallStateListenerForProductDetails(@NonNull final AdobePayWallStateListener.PayWallStateProgress stateProgress,
                                                             @NonNull final String applicationId,
                                                             @Nullable final AISProductCatalogResponse aisProductCatalogResponse,
                                                             @Nullable final AISException aisException,
                                                             @Nullable AdobeNetworkHttpResponse httpResponse,
                                                             @NonNull final String storeName) {
        final long timestamp = System.currentTimeMillis();

        // The offer group id reported to the listener comes from the foundation settings, not from
        // the id passed to getProductCatalogs, so the two can differ.
        String paywallOfferGroupId = AdobeCSDKFoundation.getPaywallOfferGroupId();
        AdobePayWallStateListener.PayWallStateParameters payWallStateParameters;

        payWallStateParameters = AdobePayWallStateListener.PayWallStateParametersBuilder.build(AdobePayWallStateListener.DataSource.AIS,
                AdobePayWallStateListener.PayWallState.ProductPriceDetails,
                storeName, timestamp);

        switch (stateProgress) {
            case onStart:
                payWallStateParameters = payWallStateParameters.forAISProductPriceDetails(applicationId, paywallOfferGroupId);
                break;
            case onSuccess:
                // Success details require both the parsed catalog and the response; if either is
                // missing, the listener receives only the base parameters.
                if (aisProductCatalogResponse != null && httpResponse != null) {
                    payWallStateParameters = payWallStateParameters.forAISProductPriceDetailsDone(applicationId, paywallOfferGroupId, aisProductCatalogResponse, httpResponse);
                }
                break;
            case onError:
                if (aisException != null) {
                    payWallStateParameters = payWallStateParameters.forAISProductPriceDetailsError(applicationId, paywallOfferGroupId, aisException);
                }
                break;
        }

        // Sent at every stage, including the onStart that precedes any network check, so a
        // listener sees a start even for calls that fail offline.
        AdobePayWallHelper.getInstance().notifyPayWallStateListenerApiNotForClientApp(
                AdobePayWallStateListener.DataSource.AIS, AdobePayWallStateListener.PayWallState.ProductPriceDetails, stateProgress, payWallStateParameters);
    }
}
