package com.adobe.creativesdk.foundation.internal.ngl;

import android.os.Handler;
import android.text.TextUtils;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudEndpoint;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceSession;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceType;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.ABPProfileQueryParams;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpService;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkRequestPriority;
import com.adobe.creativesdk.foundation.internal.net.IAdobeNetworkCompletionHandler;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLSessionHelper;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class Specific Details:
 * AdobeABPProfileSession class provides a subclass of AdobeCloudServiceSession base class for the ABP profile service.  The AdobeCloudServiceSession provides the pattern for thread safe services and sub classes.
 *
 */
public class AdobeABPProfileSession extends AdobeCloudServiceSession {

    /**
     * Volatile so that the double-checked lock in getSharedSession never hands another thread a
     * partly built session.
     */
    private static volatile AdobeABPProfileSession sharedSession;
    private static final String TAG = "AdobeABPProfileSession";

    /**
     * The endpoint this session was created with; setUpService configures the session with it.
     */
    private final AdobeCloudEndpoint sessionEndpoint;

    /**
     * @Constructor
     *  this - initialize the endpoint and set up the service.
     *  Not thread safe.   In general only a single instance should be created, but this is not enforced.
     *  However, this method does not check for multiple invocations.
     * @param endpoint the end point to use for this session.
     */
    private AdobeABPProfileSession(AdobeCloudEndpoint endpoint)
    {
        super(endpoint);
        sessionEndpoint = endpoint;
        // Initialize our service
        setUpService();
        setDisconnectionNotifier(AdobeInternalNotificationID.AdobeEntitlementServiceDisconnectedNotification);
        setupOngoingConnectionTimer(15, false);
    }

    /**
     * public static API to be exposed for obtaining shared singleton object of ABPProfileSession
     */
    public static AdobeABPProfileSession getSharedSession() {
        // Double-checked locking creates the shared session at most once, on first call, with the
        // default endpoint. Sessions from getSessionForCloudEndpoint are separate and never become
        // the shared one.
        if (sharedSession == null) {
            synchronized (AdobeABPProfileSession.class) {
                if (sharedSession == null) {
                    sharedSession = AdobeABPProfileSession.getSessionForCloudEndpoint(AdobeABPProfileSession.getServiceEndpoint());
                }
            }
        }
        return sharedSession;
    }

    /**
     * This is a public API to create a new session for the given endpoint.
     * @param endpoint the end point to use in the request. If null, the default service endpoint is used.
     * @return  a new ABP profile service session.
     */
    public static AdobeABPProfileSession getSessionForCloudEndpoint(AdobeCloudEndpoint endpoint) {
        // A null endpoint falls back to the same default endpoint the shared session uses.
        if (endpoint == null) {
            endpoint = AdobeABPProfileSession.getServiceEndpoint();
        }
        return new AdobeABPProfileSession(endpoint);
    }

    private static AdobeCloudEndpoint getServiceEndpoint()
    {
        // These are the production and stage base URLs for the ABP profile service. The remaining
        // endpoint options are left null.
        return getServiceEndpoint(null,
                "https://abp-profile-service.adobe.io",
                "https://abp-profile-service-stage.adobe.io",
                null, null, null, AdobeCloudServiceType.AdobeCloudServiceTypeABPProfile);
    }

    /**
     * Reinitializes base endpoint.  Useful when base endpoint changes in a configuration setting
     */
    public void refreshEndpoint() {
        configureEndpoint(getServiceEndpoint());
    }

    @Override
    public void setUpService()
    {
        // This only re-applies the session's endpoint. getABPProfile calls it again whenever no service
        // exists, so repeated calls must be harmless.
        if (sessionEndpoint != null) {
            configureEndpoint(sessionEndpoint);
        } else {
            this.refreshEndpoint();
        }
    }

    /**
     * Method to retrieve user's profile from the ABP profile service.
     *
     *
     * @param onSuccess     handler to be called on successfully retrieving the userProfile.
     *                      handler gets json jsonObject dictionary representing the UserProfile
     * @param onError       handler to be called on error during retrieving the userProfile.
     *                      handler gets AdobeABPProfileException instance
     * @param params        optional query parameters for the request.
     * @param handler       dispatch queue on which the onSuccess/onError handler block is to be called.  This argument is optional.  Pass null to use the apps main thread.
     * @return task handle reference to represent the instance of the network request for this API
     */
    public AdobeNetworkHttpTaskHandle getABPProfile(final IAdobeGenericCompletionCallback<JSONObject> onSuccess, final IAdobeGenericErrorCallback<AdobeCSDKException> onError,
                                                     final ABPProfileQueryParams params, final Handler handler)
    {
        AdobeNetworkHttpService service = null;

        /*
         * Validate if we have all the mandatory input for this request.
         * Create our own error object if needed.  There are two cases
         *       1) internal error from network service class
         *       2) internal error because we do not have all the right inputs for this request, so no point making this request
         */
        if ( this.getService() == null ) {
            // Setup is retried lazily, so a session without a service gets one more chance before
            // the request is refused.
            this.setUpService();
        }

        service = this.getService();
        // Being offline and having no service both map to NETWORK_OFFLINE. The error is posted
        // through the handler and null is returned instead of a task handle, so callers must
        // expect null.
        if ( ( AdobeNetworkReachabilityUtil.isOnline() == false ) || ( service == null ) ) {
            AdobeABPProfileException error = new AdobeABPProfileException(AdobeABPProfileErrorCode.NETWORK_OFFLINE, "getABPProfile : network online = " + AdobeNetworkReachabilityUtil.isOnline() + " service null = " + (service == null));
            postResponseToErrorBlock(error, onError, handler);
            return null;
        }

        boolean isAuthenticated = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().isAuthenticated();
        // Unlike the offline case, this error goes to onError directly on the calling thread
        // before null is returned, so onError must not be null.
        if ( ! isAuthenticated ) {
            AdobeABPProfileException error = new AdobeABPProfileException(AdobeABPProfileErrorCode.USER_NOT_AUTHENTICATED, "User is not authenticated");
            onError.onError(error);
            return null;
        }

        AdobeNetworkHttpRequest abpRequest = getABPProfileFetchRequest(service,params);


        // Block for network completion.
        IAdobeNetworkCompletionHandler completionHandler = getCompletionHandler(onSuccess, onError, handler);

        // Retrieve the data for this API.
        AdobeNetworkHttpTaskHandle taskHandle = service.getResponseForDataRequest(abpRequest, AdobeNetworkRequestPriority.NORMAL, completionHandler, handler);
        return taskHandle;
    }

    /**
     * Helper method to form the request for the ABP profile call.
     * @param service service for which request needs to be formed.
     * @param params optional query parameters for the request.
     */
    private AdobeNetworkHttpRequest getABPProfileFetchRequest(AdobeNetworkHttpService service, ABPProfileQueryParams params){

        URL serviceEndpoint = null;
        try {
            // Resolves the fixed path /abp_profile/v1 against the service base URL.
            serviceEndpoint = new URL(NGLSessionHelper.getRelativeTo("/abp_profile/v1", service.baseURL().toString()));
        } catch (MalformedURLException e) {
            AdobeLogger.log(Level.DEBUG, TAG, null, e);
        }

        AdobeNetworkHttpRequest request = new AdobeNetworkHttpRequest();
        request.setUrl(serviceEndpoint);
        request.setRequestProperty("Content-Type", "application/json");
        request.setRequestMethod(AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET);

        // With null params the request carries no query parameters at all.
        if (params != null) {
            Map<String,String> queryParams = createQueryParams(params);
            request.setQueryParams(queryParams);
        }
        return request;
    }

  /**
   * Only the options the caller asked for are added. Sections are joined with a comma and a space,
   * so two sections give "A, B" in the set's iteration order. Boolean flags are sent only as
   * "true"; a false flag is left out rather than sent as "false".
   */
  private Map<String,String> createQueryParams(ABPProfileQueryParams params) {
        Map<String,String> queryParams = new HashMap<>();

        Set<ABPProfileQueryParams.IncludeSection> sections = params.getIncludeSections();
        if (sections != null && !sections.isEmpty()) {
            queryParams.put("include_sections", TextUtils.join(", ", sections));
        }

        if (params.shouldIncludeInactiveSubscriptions()) {
            queryParams.put("include_inactive_subscriptions", "true");
        }

        if (params.shouldIncludeDisabledFis()) {
            queryParams.put("include_disabled_fis", "true");
        }

        if (params.shouldIncludeDerivedAttributes()) {
            queryParams.put("include_derived_attributes", "true");
        }

        // A negative value means unset and is left out. Zero is sent, so a limit of 0 becomes
        // limit=0.
        int afterIndex = params.getAfterIndex();
        if (afterIndex >= 0) {
            queryParams.put("after_index", afterIndex + "");
        }

        int limit = params.getLimit();
        if (limit >= 0) {
            queryParams.put("limit", limit+"");
        }

        return queryParams;
    }

    /**
     * Helper method for parsing Response from user profile API
     * @param responseBody body of the response
     * @param requestId request id of the response, added to the result if not null
     * @param statusCode HTTP status code of the response
     * @return JSONObject  jsonObject dictionary representing the UserProfile
     * @throws AdobeABPProfileException if the response body is null
     */
    private JSONObject getParsedResponseForUserProfile(String responseBody, String requestId, int statusCode) throws AdobeABPProfileException, JSONException {
        JSONObject responseJSON;

        // A null body is reported as a parsing failure rather than as an empty profile.
        if (responseBody == null) {
            throw new AdobeABPProfileException(AdobeABPProfileErrorCode.RESPONSE_JSON_PARSING_FAILED, "getABPProfile : response body is null");
        }

        responseJSON = Util.JSONObjectWithData(responseBody);

        // Response metadata is written into the profile JSON itself. x-request-id is added only
        // when the response has one, and status_code is always added, for example 206 for a
        // partial result. put replaces any body key with the same name.
        if (requestId != null) {
            responseJSON.put("x-request-id", requestId);
        }

        responseJSON.put("status_code", statusCode);

        return responseJSON;
    }

    /**
     * Helper method to handle success or failure of API call.
     * In case of success, success block is called with JSONObject.
     * In case of failure, error block is called with an AdobeABPProfileException object
     * @param onSuccess success callback
     * @param onError error callback
     * @param handler handler on which the callbacks are posted
     * @return completion handler for the network request
     */
    private IAdobeNetworkCompletionHandler getCompletionHandler(final IAdobeGenericCompletionCallback<JSONObject> onSuccess, final IAdobeGenericErrorCallback<AdobeCSDKException> onError, final Handler handler) {
        return new IAdobeNetworkCompletionHandler() {
            @Override
            public void onSuccess(AdobeNetworkHttpResponse response) {
                int statusCode = response.getStatusCode();
                // Only 200 and 206 responses are parsed and passed to onSuccess. The status_code
                // field in the result tells the two apart. Any other status goes to onError.
                if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                    postResponseToErrorBlock(new AdobeABPProfileException(AdobeABPProfileErrorCode.UNKNOWN_ERROR,
                            "getABPProfile : unexpected status " + statusCode), onError, handler);
                    return;
                }

                String responseBody = response.getDataString();
                JSONObject responseJSON = null;

                try {
                    responseJSON = getParsedResponseForUserProfile(responseBody, response.getRequestId(), statusCode);
                } catch (JSONException e) {
                    AdobeABPProfileException error = new AdobeABPProfileException(AdobeABPProfileErrorCode.RESPONSE_JSON_PARSING_FAILED, "getABPProfile : " + e.getMessage());
                    postResponseToErrorBlock(error, onError, handler);
                    return;
                } catch (AdobeABPProfileException e) {
                    postResponseToErrorBlock(e, onError, handler);
                    return;
                }
                postResponseToSuccessBlock(responseJSON, onSuccess, handler);
            }

            @Override
            public void onError(AdobeNetworkException error) {
                AdobeLogger.log(Level.ERROR, TAG, error.getDescription());
                // Wrapping the network error lets its HTTP status select the ABP error code and
                // carries its data dictionary along.
                AdobeABPProfileException abpProfileError = new AdobeABPProfileException(error, error.getDescription(), error.getData());
                postResponseToErrorBlock(abpProfileError, onError, handler);
            }
        };
    }
}
