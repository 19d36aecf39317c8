/*
 * Fetches a signed-in user's licensing access profile from a remote service, returning a cached
 * copy while it is still fresh and persisting new responses for later calls. A single shared
 * session is built lazily, and every session runs its setup and each profile fetch on its own
 * cached thread pool, delivering results through the base session's success and error posting
 * helpers. A fetch first reads the cache and judges it with isCacheValid, may hand the cached
 * profile to the caller at once, then builds a POST body and sends the cached eTag only when the
 * body and query params match the last stored request. The response handler decodes the payload,
 * stores it and reports it, suppressing a second delivery when the cache was already sent.
 * Profiles are kept in a common cache keyed by the user ID and mirrored in shared preferences, and
 * the cacheValidity field carries the last verdict from the cache check to the fetch logic.
 */
package com.adobe.creativesdk.foundation.internal.ngl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.webkit.WebViewCompat;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudEndpoint;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceSession;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceType;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeAccessProfileQueryParams;
import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeAnalyticsETSAccessPlatformEvent;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCache;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCacheOptions;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCachePolicies;
import com.adobe.creativesdk.foundation.internal.cache.AdobeInvalidCacheSettingsException;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkRequestPriority;
import com.adobe.creativesdk.foundation.internal.net.IAdobeNetworkCompletionHandler;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLSessionHelper;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a session to interact with the Next Generation Licensing API's
 */
public class AdobeNextGenerationLicensingSession extends AdobeCloudServiceSession {
    private static final String TAG = AdobeNextGenerationLicensingSession.class.getSimpleName();

    /**
     * Runs setUpService from the constructor and the body of every asynchronous profile fetch, so
     * neither runs on the caller's thread; a cached pool adds threads as needed and reuses idle
     * ones.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Keys of the service response: the "asnp" object holds a base64 "payload" string that
     * getParsedResponseForUserProfile swaps for the decoded JSON object.
     */
    public static final String NGL_RESPONSE_KEY_PAYLOAD =  "payload";
    public static final String NGL_RESPONSE_KEY_ASNP = "asnp";
    public static final String NGL_RESPONSE_KEY_MOBILE_PROFILE = "mobileProfile";

    /**
     * Used both as the common cache identifier and as the name of the private shared preferences
     * file, so both stores are scoped under one name.
     */
    private static final String ADOBE_NGL_SESSION_CACHE_ID = "com.adobe.cc.ngl";
    /**
     * Key for the stored profile in both stores; the other two keys hold the last request body and
     * query params for the eTag comparison.
     */
    private static final String ADOBE_NGL_SESSION_CACHE_KEY = "profile";
    private static final String ADOBE_NGL_REQUEST_BODY_CACHE_KEY = "request_body";
    private static final String ADOBE_NGL_REQUEST_PARAMS_CACHE_KEY = "request_params";
    /**
     * Sub-objects of the request body that addDynamicFieldsToRequestBody reopens to add
     * per-request values after the static body has been stored.
     */
    private static final String NGL_REQUEST_BODY_KEY_DEVICE_DETAILS = "deviceDetails";
    private static final String NGL_REQUEST_BODY_KEY_APP_DETAILS = "appDetails";

    /**
     * Result of isCacheValid: VALID means within the refresh interval and the license unexpired,
     * VALID_BUT_NEEDS_REFRESH means past the refresh interval but the license still unexpired,
     * INVALID means the cached profile must not be used.
     */
    enum CacheValidity {
        VALID_BUT_NEEDS_REFRESH,
        INVALID,
        VALID
    }

    /**
     * Volatile so the unlocked null check in getSharedSession sees a fully published instance
     * built by another thread.
     */
    private static volatile AdobeNextGenerationLicensingSession sharedSession = null;

    /**
     * Written as a side effect of each isCacheValid call and read by getNGLUserProfile right after
     * the cache lookup to decide whether a network request is still needed.
     */
    private CacheValidity cacheValidity = CacheValidity.INVALID;

    /**
     * Tracks whether the common cache for this session has been configured; tearDownService clears
     * it so a later setUpService configures the cache again.
     */
    private boolean cacheConfigured;
    /**
     * Random per session and sent as the session guid in every x-dunamis-ic header, so all
     * requests from one session share it while each request gets its own context guid.
     */
    private final String sessionId;
    /**
     * Mirrors the profile and stores the last request body and query params; a profile absent from
     * the common cache is read from here as a fallback.
     */
    private final SharedPreferences sharedPrefs;

    /**
     * Returns the shared AdobeNextGenerationLicensingSession
     *
     * @return AdobeNextGenerationLicensingSession shared session
     */
    public static AdobeNextGenerationLicensingSession getSharedSession() {
        // Double-checked locking: the first check avoids the lock once the instance exists, the
        // second stops two threads that both saw null from building two sessions.
        if (sharedSession == null) {
            synchronized (AdobeNextGenerationLicensingSession.class) {
                if (sharedSession == null) {
                    sharedSession = AdobeNextGenerationLicensingSession.getSessionForCloudEndpoint(
                            AdobeNextGenerationLicensingSession.getServiceEndpoint());
                }
            }
        }
        return sharedSession;
    }

    /**
     * Creates a AdobeNextGenerationLicensingSession object for the given endpoint
     *
     * @param endpoint the endpoint to use; the service endpoint is used if null
     * @return AdobeNextGenerationLicensingSession for the given endpoint
     */

    public static AdobeNextGenerationLicensingSession getSessionForCloudEndpoint(AdobeCloudEndpoint endpoint) {
        // A null endpoint falls back to the fixed service endpoint, so callers may pass null to
        // get the default.
        if (endpoint == null) {
            endpoint = AdobeNextGenerationLicensingSession.getServiceEndpoint();
        }
        // No lookup or reuse happens here: each call builds a separate session with its own thread
        // pool, session ID and cache flag; only getSharedSession keeps one instance.
        AdobeNextGenerationLicensingSession session = new AdobeNextGenerationLicensingSession(endpoint);
        return session;
    }

    /**
     * Called to get the cloud endpoint that needs to be used for the service.
     *
     * @return AdobeCloudEndpoint
     */
    private static AdobeCloudEndpoint getServiceEndpoint() {
        // Passes fixed host URLs and the NGL service type to the inherited getServiceEndpoint
        // overload to build the endpoint.
        return AdobeNextGenerationLicensingSession.getServiceEndpoint(null, "https://licensing.example", "https://licensing-stage.example", "https://licensing-stage.example", null, null, AdobeCloudServiceType.AdobeCloudServiceTypeNGL);
    }

    /**
     * Reconfigures the session with the service endpoint
     */
    public void refreshEndpoint() {
        // Rebuilds the fixed service endpoint and applies it through the inherited
        // configureEndpoint, which setUpService also relies on after configuring the cache.
        configureEndpoint(AdobeNextGenerationLicensingSession.getServiceEndpoint());
    }

    @Override
    public void setUpService() {
        String adobeID = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        // The cache is configured only once per session and only when a non-empty user ID exists,
        // because cached entries are keyed by that ID; without one, setup skips straight to the
        // endpoint refresh.
        if(!isCacheConfigured() && adobeID != null && adobeID.length() > 0) {
            EnumSet<AdobeCommonCachePolicies> policies = EnumSet.of(AdobeCommonCachePolicies.AdobeCommonCacheEvictionLRU);
            try {
                // A failed configuration leaves cacheConfigured false, so the next setUpService
                // call, for example from getNGLUserProfile when the service is missing, tries
                // again.
                AdobeCommonCache.getSharedInstance().configureCache(ADOBE_NGL_SESSION_CACHE_ID, 100, 128 * 1024 * 1024, policies);
                cacheConfigured = true;
            } catch (AdobeInvalidCacheSettingsException e) {
                cacheConfigured = false;
                AdobeLogger.log(Level.ERROR, TAG, null, e);
            }
        }
        // Runs whether or not the cache step succeeded, so the service endpoint is set even when
        // no user is signed in yet.
        refreshEndpoint();
    }

    @Override
    public void tearDownService() {
        // Statistics are logged and the cache removed only if it exists; a failed removal is
        // logged but the preference keys are still cleared below.
        if (AdobeCommonCache.getSharedInstance().doesCacheExist(ADOBE_NGL_SESSION_CACHE_ID)) {
            AdobeCommonCache.getSharedInstance().printStatistics(ADOBE_NGL_SESSION_CACHE_ID);
            if (!AdobeCommonCache.getSharedInstance().removeCache(ADOBE_NGL_SESSION_CACHE_ID)) {
                AdobeLogger.log(Level.ERROR, TAG, "Removal of cache failed");
            }
        }
        // Clears the mirrored profile and the stored request body and params, so after teardown no
        // eTag is sent until a fresh request has been stored.
        sharedPrefs.edit().remove(ADOBE_NGL_SESSION_CACHE_KEY).remove(ADOBE_NGL_REQUEST_BODY_CACHE_KEY).remove(ADOBE_NGL_REQUEST_PARAMS_CACHE_KEY).apply();
        // Reset so that a later setUpService call configures the cache again for the next user.
        cacheConfigured = false;
    }

    private boolean isCacheConfigured() {
        return cacheConfigured;
    }

    /**
     * Provides an instance of AdobeNextGenerationLicensingSession with the input cloud endpoint
     * @param endpoint
     */
    private AdobeNextGenerationLicensingSession(AdobeCloudEndpoint endpoint) {
        super(endpoint);

        // Setup is queued on the session's own executor rather than run inline, so construction
        // returns without waiting for cache configuration or endpoint refresh.
        executorService.execute(this::setUpService);
        setDisconnectionNotifier(AdobeInternalNotificationID.AdobeEntitlementServiceDisconnectedNotification);
        setupOngoingConnectionTimer(15L, false);
        cacheConfigured = false;
        sharedPrefs = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext()
                .getSharedPreferences(ADOBE_NGL_SESSION_CACHE_ID, Context.MODE_PRIVATE);
        // Generated once here; createDunamisIngestContext sends it with every request of this
        // session.
        sessionId = UUID.randomUUID().toString();
    }

    /*
        internal cache methods
             - getUserProfileFromCache()
             - isCacheValid(cachedJSONObject)
     */


    /**
     * It first checks whether the cache is present or not. If cache is present, it validates whether the cache is valid or not
     * If it is valid, whole JSONObject is returned. If not, the cache for that user is removed
     * and a null is returned.
     * @return Cached value for the userProfile if present and valid, otherwise nil.
     */
    public JSONObject getUserProfileFromCache()
            throws JSONException {
        // Check if there is cached profile
        String userId = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        // Without a user ID the cached profile cannot be located or checked, so the lookup ends
        // with null and the caller goes to the network.
        if (userId == null) {
            AdobeLogger.log(Level.DEBUG, TAG, "Error in fetching User Profile");
            return null;
        }
        // The common cache is tried first; shared preferences serve only when it has no parseable
        // entry for this user.
        JSONObject cachedProfileJSON = this.fetchCachedProfileFromAdobeCommonCache();
        if (cachedProfileJSON == null) {
            cachedProfileJSON = this.fetchCachedProfileFromSharedPref();
        }
        if (cachedProfileJSON == null) {
            AdobeLogger.log(Level.INFO, TAG, "NGL profile not available in cache");
            return null;
        }

        // Check validity of cache
        //If it is valid return the cached profile
        CacheValidity ableToFetchFromCache = isCacheValid(cachedProfileJSON);
        // VALID_BUT_NEEDS_REFRESH is returned too, so the caller still gets the cached profile
        // while a refresh is made in the background.
        if(ableToFetchFromCache !=  CacheValidity.INVALID){
            return cachedProfileJSON;
        }
        else{
            // An invalid profile is purged from both stores so neither is read again; the stored
            // request body and params stay, so a matching next request can still carry an eTag.
            AdobeCommonCache.getSharedInstance().removeItemWithGUID(userId,
                    ADOBE_NGL_SESSION_CACHE_KEY, ADOBE_NGL_SESSION_CACHE_ID);
            sharedPrefs.edit().remove(ADOBE_NGL_SESSION_CACHE_KEY).apply();
            return null;
        }
    }

    private JSONObject fetchCachedProfileFromAdobeCommonCache() {
        String userId = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        if (userId == null) {
            return null;
        }
        // The timestamp check comes first so data is read only for an existing entry; otherwise
        // the method returns null and the shared preference fallback is tried.
        if(AdobeCommonCache.getSharedInstance().getTimestampForGUID(userId,
                ADOBE_NGL_SESSION_CACHE_KEY, ADOBE_NGL_SESSION_CACHE_ID) != null){
            EnumSet<AdobeCommonCacheOptions> options = EnumSet.of(AdobeCommonCacheOptions.AdobeCommonCacheKeepInMemoryCache);
            Object json = AdobeCommonCache.getSharedInstance().getDataFromGUID(userId,
                    ADOBE_NGL_SESSION_CACHE_KEY, options, ADOBE_NGL_SESSION_CACHE_ID);

            if (json != null) {
                try {
                    // Only a non-empty String is parsed; any other object type, an empty string or
                    // a parse failure yields null rather than an exception.
                    if (json instanceof String && !TextUtils.isEmpty((String) json)) {
                        return new JSONObject((String) json);
                    }
                } catch (JSONException e) {
                    AdobeLogger.log(Level.DEBUG, TAG, "Error in parsing JSON object from commonCache", e);
                }
            }

        }
        return null;
    }

    private JSONObject fetchCachedProfileFromSharedPref() {
        // A missing key or malformed JSON both give null, with the parse error only logged.
        String jsonString = sharedPrefs.getString(ADOBE_NGL_SESSION_CACHE_KEY, null);
        if (jsonString != null) {
            try {
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                AdobeLogger.log(Level.DEBUG, TAG, "Error in parsing JSON object from shared Preferences", e);
            }
        }
        return null;
    }

    private String fetchCachedNGLData(String data) {
        String userId = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        if (userId == null) {
            return null;
        }
        // Returns nothing when no user is signed in, even if a value is stored, so
        // isCurrentRequestSameAsPrevious then sees no previous request.
        return sharedPrefs.getString(data, null);
    }

    /**
     * It will check the refresh interval present in the cached profile.
     * Based on the cache timestamp and the license expiry, it will validate the cache.
     * @return CacheValidity
     */
    private CacheValidity isCacheValid(JSONObject cachedProfileJSON)
            throws JSONException {

        // getJSONObject and getLong throw JSONException when controlProfile, cacheRefreshControl
        // or the interval field is missing, and that propagates out through
        // getUserProfileFromCache.
        JSONObject profileJSON = NGLProfileHelper.getProfileJSONFromNGLResponseJSON(cachedProfileJSON);

        // Get the controlProfile details
        JSONObject controlProfileJSON = profileJSON.getJSONObject("controlProfile");

        // Get the cacheRefreshControl details
        JSONObject cacheRefreshControlJSON = controlProfileJSON.getJSONObject("cacheRefreshControl");

        long refreshInterval = 0;

        // The two profile formats name the refresh interval differently; either value is added to
        // a millisecond timestamp below, so it is used as milliseconds.
        boolean isOldFormat = NGLProfileHelper.isNGLProfileInOldFormat(cachedProfileJSON);
        if (isOldFormat) {
            refreshInterval = cacheRefreshControlJSON.getLong("appRefreshInterval");
        } else {
            refreshInterval = cacheRefreshControlJSON.getLong("nglLibRefreshInterval");
        }

        long createdTimestamp = 0;
        String userId = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        if (userId == null) {
            cacheValidity = CacheValidity.INVALID;
            return CacheValidity.INVALID;
        }
        // Age is measured from the common cache's timestamp for this user's entry; without one the
        // result is INVALID wherever the profile JSON itself was read from.
        Date timestamp = AdobeCommonCache.getSharedInstance().getTimestampForGUID(userId,
                ADOBE_NGL_SESSION_CACHE_KEY, ADOBE_NGL_SESSION_CACHE_ID);
        if(timestamp == null){
            cacheValidity = CacheValidity.INVALID;
            return CacheValidity.INVALID;
        } else {
            createdTimestamp = timestamp.getTime();
        }


        // Check the sum of the cache timestamp and the refresh interval present in controlProfile
        long currentTime = new Date().getTime();
        boolean shouldRequestServerSide = true;
        // Example: created at 1,000,000 with an interval of 3,600,000 stays fresh until 4,600,000;
        // at 5,000,000 shouldRequestServerSide is true and the verdict so far is INVALID.
        if (currentTime <= createdTimestamp + refreshInterval) {
            shouldRequestServerSide = false;
        }

        if (shouldRequestServerSide) {
            cacheValidity = CacheValidity.INVALID;
        } else {
            cacheValidity = CacheValidity.VALID;
        }

        // Only a profile reported as PROFILE_AVAILABLE can move an expired refresh interval up to
        // VALID_BUT_NEEDS_REFRESH; any other status keeps the verdict from the interval check
        // alone.
        String profileStatus = profileJSON.optString("profileStatus");

        if (profileStatus.equals("PROFILE_AVAILABLE")) {

            long licenseExpiryTimestamp = 0;
            if (isOldFormat) {
                // In the old format the expiry is read from the first element of the
                // relationshipProfile array, which is stored as a string and parsed here; an empty
                // array leaves the expiry at zero.
                if (profileJSON.has("relationshipProfile")) {
                    String relationshipProfile = profileJSON.optString("relationshipProfile");
                    JSONArray relationshipProfileArray = new JSONArray(relationshipProfile);
                    if (relationshipProfileArray.length() > 0) {
                        JSONObject relationshipObject = new JSONObject(relationshipProfileArray.get(0).toString());
                        licenseExpiryTimestamp = relationshipObject.getLong("licenseExpiryTimestamp");
                    }
                }
            } else {
                // In the new format the expiry is the control profile's validUptoTimestamp, and a
                // missing field throws JSONException.
                licenseExpiryTimestamp = controlProfileJSON.getLong("validUptoTimestamp");
            }

            // An expiry of zero or less, such as an empty relationship array, skips the expiry
            // check and keeps the interval-based verdict.
            if (licenseExpiryTimestamp > 0) {
                boolean isValid = currentTime <= licenseExpiryTimestamp;
                // Continuing the example: at 5,000,000 with an expiry of 6,000,000 the verdict
                // becomes VALID_BUT_NEEDS_REFRESH; with an expiry of 4,000,000 it becomes INVALID
                // however fresh the entry is.
                cacheValidity = shouldRequestServerSide ? CacheValidity.VALID_BUT_NEEDS_REFRESH : CacheValidity.VALID;
                cacheValidity = isValid ? cacheValidity : CacheValidity.INVALID;
            }
        }
        return cacheValidity;
    }

    /*
        NGL creation request body methods
            - createNGLRequestBody(appId, workflowDetails, appStoreParams)
            - addDynamicFieldsToRequestBody(requestBody, cachedUserProfile, shouldAddETag)
            - getCSDKLibVersionForNGLRequest()
            - getAppVersionForNGLRequest()
            - getAppNameForNGLRequest()
     */
    private JSONObject createNGLRequestBody(String appId, JSONObject workflowDetails, JSONObject appStoreParams) throws JSONException {
        // Builds only the fields that stay the same from call to call; the per-request date,
        // profile ID and eTag are added later so this body can be stored and compared with the
        // previous one.
        JSONObject requestBody = new JSONObject();

        //Device struct
        AdobeAuthIdentityManagementService authIdentityManagementService = AdobeAuthIdentityManagementService.getSharedInstance();
        String deviceToken = authIdentityManagementService.getDeviceToken();
        if (deviceToken != null) {
            try {
                // Only a SHA-512 hash of the device token goes into the body; if hashing throws,
                // the field is left out and an analytics error event is sent instead.
                requestBody.put("deviceTokenHash", Util.getHashOf(deviceToken, "SHA-512"));
            } catch (NoSuchAlgorithmException e) {
                sendAccessProfileErrorAnalytics("deviceTokenHashNull",
                        "Hashing threw Exception: " + e.getMessage());
            }
        } else {
            // A missing device token is reported with whether the access token is also missing,
            // and the request still goes out without deviceTokenHash.
            String errorMessage = "Device token is null! Access token is null? " + (authIdentityManagementService.getAccessToken() == null);
            sendAccessProfileErrorAnalytics("deviceTokenHashNull", errorMessage);
        }

        //AppDetails struct
        JSONObject appDetailsJSON = new JSONObject();
        appDetailsJSON.put("nglAppId", appId);
        String nglAppVersion = getAppVersionForNGLRequest();
        appDetailsJSON.put("nglAppVersion", nglAppVersion);
        // The runtime mode is fixed; the version and app name come from helpers that fall back to
        // "0.0" and "NA" so these fields are never null.
        appDetailsJSON.put("nglLibRuntimeMode", "NAMED_USER_ONLINE");
        appDetailsJSON.put("nglLibVersion", this.getCSDKLibVersionForNGLRequest());
        appDetailsJSON.put("locale", Util.getLocale());
        appDetailsJSON.put("appNameForLocale", getAppNameForNGLRequest());
        appDetailsJSON.put("appVersionForLocale", nglAppVersion);

        requestBody.put(NGL_REQUEST_BODY_KEY_APP_DETAILS, appDetailsJSON);

        //DeviceDetails struct
        JSONObject deviceDetailsJSON = new JSONObject();
        Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        deviceDetailsJSON.put("deviceId", AdobeAuthIdentityManagementService.getSharedInstance().getDeviceID());
        deviceDetailsJSON.put("deviceName", Util.getDeviceName());
        deviceDetailsJSON.put("osName","ANDROID");
        // The OS version is lowercased here and in the ingest header, so both report the same
        // string.
        deviceDetailsJSON.put("osVersion", Build.VERSION.RELEASE.toLowerCase());

        // The embedded browser version is added only when a WebView package is installed;
        // otherwise the key is omitted.
        PackageInfo webViewPackageInfo = WebViewCompat.getCurrentWebViewPackage(context);
        if (webViewPackageInfo != null) {
            deviceDetailsJSON.put("embeddedBrowserVersion", webViewPackageInfo.versionName);
        }
        requestBody.put(NGL_REQUEST_BODY_KEY_DEVICE_DETAILS, deviceDetailsJSON);

        // workflowResult and appStoreParams are included only when supplied, so a null argument
        // leaves the key out instead of sending JSON null.
        if (workflowDetails != null) {
            requestBody.put("workflowResult", workflowDetails);
        }
        if (appStoreParams != null) {
            requestBody.put("appStoreParams", appStoreParams);
        }
        return requestBody;
    }

    /**
     * Add currentDate, currentAsnpId and eTag values to the request body
     */
    private JSONObject addDynamicFieldsToRequestBody(JSONObject requestBody, JSONObject cachedUserProfile, boolean shouldAddETag) throws JSONException {

        // Mutates the given body in place and returns the same object; the caller has already
        // stored the body's string, so these additions never reach the stored copy.
        JSONObject appDetailsJSON = requestBody.getJSONObject(NGL_REQUEST_BODY_KEY_APP_DETAILS);

        //Add the mobile profile id to the request, if present
        String nglMobileProfileId = this.getMobileProfileIdFromCache(cachedUserProfile);
        if (nglMobileProfileId != null) {
            appDetailsJSON.put("currentAsnpId", nglMobileProfileId);
        }

        //Add the last etag
        String nglETag = null;
        // The eTag is read only when the caller allows it, that is, for a non-banner request
        // identical to the last stored one.
        if (shouldAddETag) {
            nglETag = this.getETagFromCache(cachedUserProfile);
        }
        if (nglETag != null) {
            appDetailsJSON.put("eTag", nglETag);
        }
        requestBody.put(NGL_REQUEST_BODY_KEY_APP_DETAILS, appDetailsJSON);

        JSONObject deviceDetailsJSON = requestBody.getJSONObject(NGL_REQUEST_BODY_KEY_DEVICE_DETAILS);
        //Add the date to request created
        String dateTimeForNGL = Util.getDateTimeForNGL();
        // The current date changes on every call, which is why it is added only after the body has
        // been compared and stored.
        deviceDetailsJSON.put("currentDate", dateTimeForNGL);

        requestBody.put(NGL_REQUEST_BODY_KEY_DEVICE_DETAILS, deviceDetailsJSON);

        return requestBody;
    }

    /**
     * Get the id of the mobile profile that was most recently received for the device.
     * @param cachedUserProfileJSON
     * @return mobileProfileID or null
     */
    private String getMobileProfileIdFromCache(JSONObject cachedUserProfileJSON) {
        try {
            // Returns the profile's "id"; a missing field or any JSON error yields null, so no
            // currentAsnpId is sent.
            JSONObject cachedObject = NGLProfileHelper.getProfileJSONFromNGLResponseJSON(cachedUserProfileJSON);
            return cachedObject != null ? cachedObject.getString("id") : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the eTag value from the control profile of the cached profile.
     * @param cachedUserProfileJSON
     * @return eTag or null
     */
    private String getETagFromCache(JSONObject cachedUserProfileJSON) {
        try {
            JSONObject cachedObject = NGLProfileHelper.getProfileJSONFromNGLResponseJSON(cachedUserProfileJSON);
            // Reads controlProfile.eTag; a missing controlProfile or eTag is logged and yields
            // null, so no eTag is sent.
            return cachedObject != null ? cachedObject.getJSONObject("controlProfile").getString("eTag") : null;
        } catch (JSONException e) {
            AdobeLogger.log(Level.DEBUG, TAG, "getETagFromCache: " + e.getMessage());
            return null;
        }
    }

    // Library version with the first dash turned into a dot and anything from the next dash dropped
    private String getCSDKLibVersionForNGLRequest() {
        // Example: "a-b-c" becomes "a.b-c" after the first replacement, then is cut at the
        // remaining dash to "a.b"; a string with no dash left is kept whole.
        String libVersion = AdobeCSDKFoundation.getVersion().replaceFirst("-", ".");
        int dashPosition = libVersion.indexOf('-');
        if(dashPosition == -1) {
            dashPosition = libVersion.length();
        }
        libVersion = libVersion.substring(0, dashPosition);
        return libVersion;
    }

    private String getAppVersionForNGLRequest() {
        // Falls back from the product version to the application version and finally to "0.0", so
        // a value is always sent.
        String appVersion = Util.getProductVersion();
        if (appVersion == null) {
            appVersion = AdobeCSDKFoundation.getApplicationVersion();
        }
        if (appVersion == null) {
            appVersion = "0.0";
        }
        return appVersion;
    }

    private String getAppNameForNGLRequest() {
        // "NA" stands in when no application name is set, keeping the request field and ingest
        // header non-null.
        String appName = AdobeCSDKFoundation.getApplicationName();
        if (appName == null) {
            appName = "NA";
        }
        return appName;
    }

    public void getNGLUserProfile(String appId, JSONObject workflowDetails, JSONObject appStoreParams, boolean forceRefresh,
                                  final IAdobeGenericCompletionCallback<JSONObject> successBlock,
                                  final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock,
                                  Handler completionHandler) {
        // Convenience form that sends no query params; behaviour is otherwise that of the full
        // overload.
        getNGLUserProfile(appId, workflowDetails, appStoreParams, forceRefresh, null, successBlock, errorBlock, completionHandler);
    }

    /**
     * Get the User Profile JSONObject from the cache or from the Next Generation Licensing API.
     * 1. If a valid cached profile exists and forceRefresh is not set, it is passed to the successBlock.
     * 2. If the cached profile is not fully valid or was not passed, a POST request is sent for this appId
     *    that includes the currentAsnpId, ETag and workflowResult.
     * 3. If the request has a successful response, the updated profile is persisted and the profile JSON from the API is returned.
     * 4. If the request fails, a error is returned.
     * @param  appId               The app Id that is registered with NGL.
     * @param  workflowDetails     provides details necessary for the NGL to determine whether conditions have been met
                                   for transaction to occur.
     * @param  appStoreParams      contains params sent to Store Service.
     * @param  forceRefresh        forces the sdk to get the updated profile from NGL if set.
     * @param  params              optional query params for the request.
     * @param  successBlock        returns a JSONObject with the profile details that are present in persistence or from the NGL.
     * @param  errorBlock          returns the error with the type and description.
     */

    public void getNGLUserProfile(String appId, final JSONObject workflowDetails, JSONObject appStoreParams, final boolean forceRefresh, AdobeAccessProfileQueryParams params,
                                  final IAdobeGenericCompletionCallback<JSONObject> successBlock,
                                  final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock,
                                  final Handler completionHandler) {

        // These two checks run synchronously on the caller's thread and report through the base
        // helper, before any background work starts.
        if(appId == null) {
            AdobeNextGenerationLicensingException nglException = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.AdobeNGLErrorRequiredDataMissing, "AppID shouldn't be nil");
            postResponseToErrorBlock(nglException, errorBlock, completionHandler);
            return;
        }

        // An unauthenticated user gets UserNotAuthenticated right away, so no cache read or
        // network call is attempted.
        if (!AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().isAuthenticated()) {
            AdobeNextGenerationLicensingException nglException = new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.UserNotAuthenticated,"User is not authenticated");
            postResponseToErrorBlock(nglException, errorBlock, completionHandler);
            return;
        }

        // Everything from the cache read to sending the request runs on the session's executor, so
        // the caller returns at once.
        executorService.execute(() -> {
            JSONObject cachedUserProfile = null;
            try {
                cachedUserProfile = getUserProfileFromCache();
            }  catch (JSONException e) {
                AdobeNextGenerationLicensingException nglException = new AdobeNextGenerationLicensingException(
                        AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed,
                        "getNGLUserProfile : " +  e.getMessage());
                postResponseToErrorBlock(nglException, errorBlock, completionHandler);
                return;
            }

            // Any non-null cached profile was already judged VALID or VALID_BUT_NEEDS_REFRESH,
            // since invalid ones come back as null; unless forceRefresh is set it is delivered
            // now.
            boolean alreadySent = checkCacheValidityAndPassItToCaller(cachedUserProfile, forceRefresh,
                    successBlock, completionHandler);
            // Only a fully VALID delivered cache ends the work here; VALID_BUT_NEEDS_REFRESH still
            // triggers a request whose outcome goes to the cache but is not delivered a second
            // time.
            if (alreadySent && this.cacheValidity == CacheValidity.VALID) {
                return;
            }

            // A missing service is set up inline on this worker thread before the online check, so
            // a session whose setup has not yet finished can still send the request.
            if (this.getService() == null) {
                this.setUpService();
            }
            // Request the profile from the server if the network is online and the service is available

            if ((AdobeNetworkReachabilityUtil.isOnline() && this.getService() != null)) {
                // Banner workflow requests neither send an eTag nor overwrite the cached profile
                // with their response.
                boolean isBannerWorkflow = (workflowDetails != null) && workflowDetails.optString("type").equals(NGLWorkflowType.BANNER_WORKFLOW.name());

                // A null request means building the body failed and the error has already been
                // posted, subject to alreadySent.
                AdobeNetworkHttpRequest request = getUserProfileFetchRequest(appId, workflowDetails, appStoreParams, cachedUserProfile, alreadySent, isBannerWorkflow, errorBlock, params, completionHandler);
                if (request == null) return;
                // Sent as a data request because no output path is given; the completion handler
                // receives alreadySent to suppress duplicate deliveries and the cached profile for
                // 304 replies.
                this.getResponseFor(request, null, this.getCompletionHandler(alreadySent,  !isBannerWorkflow, cachedUserProfile, successBlock, errorBlock, completionHandler), completionHandler);
            } else {
                AdobeNextGenerationLicensingException nglException = new AdobeNextGenerationLicensingException(
                        AdobeNextGenerationLicensingErrorCode.NetworkOffline,
                        "getNGLUserProfile : network online = " + AdobeNetworkReachabilityUtil.isOnline()
                                + " service null = " + (this.getService() == null));
                // Offline or still without a service: the error reaches the caller only if the
                // cached profile was not already delivered.
                postResponseToErrorBlock(alreadySent, nglException, errorBlock, completionHandler);
            }
        });

    }


    /*
     main completionHandler for the access profile request
     */
    private IAdobeNetworkCompletionHandler getCompletionHandler(final boolean alreadySent,
                                                                final boolean shouldCacheSuccessResponse,
                                                                final JSONObject cachedUserProfile,
                                                                final IAdobeGenericCompletionCallback<JSONObject> successBlock,
                                                                final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock,
                                                                final Handler completionHandler) {
        // Turns the HTTP outcome into one callback: 200 is decoded, cached and delivered, 304
        // reuses the cached profile, other statuses become errors; success and parse error posts
        // are skipped when alreadySent is true.
        return new IAdobeNetworkCompletionHandler() {
            @Override
            public void onSuccess(AdobeNetworkHttpResponse response) {
                AdobeLogger.log(Level.DEBUG,TAG,"PayWall NGL " + response.getRequestId() + " END Time : " +  System.currentTimeMillis());
                int statusCode = response.getStatusCode();
                // The caching step runs before the success post, so the stored profile is updated
                // even when alreadySent suppresses the delivery.
                if (statusCode == 200) {
                    String responseBodyString = response.getDataString();
                    JSONObject parsedResponse = null;
                    try {
                        parsedResponse = getParsedResponseForUserProfile(responseBodyString, response.getRequestId());
                    } catch (JSONException e) {
                        AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(
                                AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed,
                                "getNGLUserProfile : " + e.getMessage());
                        postResponseToErrorBlock(alreadySent, exception, errorBlock, completionHandler);
                        sendAccessProfileErrorAnalytics("parseErrorOnSuccess", e.getMessage() + ", RequestID: " + response.getRequestId());
                        return;
                    } catch (AdobeNextGenerationLicensingException e) {
                        postResponseToErrorBlock(alreadySent, e, errorBlock, completionHandler);
                        sendAccessProfileErrorAnalytics("parseErrorOnSuccess", e.getDescription() + ", RequestID: " + response.getRequestId());
                        return;
                    }
                    // For banner workflows shouldCacheSuccessResponse is false, so the response is
                    // delivered but neither store is changed.
                    updateUserProfileCache(shouldCacheSuccessResponse, parsedResponse);
                    postResponseToSuccessBlock(alreadySent, parsedResponse, successBlock, completionHandler);
                }
                else if (statusCode == 304) {
                    // 304 means the profile is unchanged since the sent eTag, so the cached
                    // profile is returned, unless it was already delivered. Without a cached
                    // profile, a 304 is treated as an unexpected response.
                    if (cachedUserProfile != null) {
                        postResponseToSuccessBlock(alreadySent, cachedUserProfile, successBlock, completionHandler);
                    } else {
                        String errorMessage = "Received 304 from server but cached profile null, RequestID: " + response.getRequestId();
                        AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(
                                AdobeNextGenerationLicensingErrorCode.AdobeNGLErrorUnexpectedResponse, errorMessage);
                        AdobeLogger.log(Level.ERROR, TAG, "parseErrorOnSuccess"+errorMessage);
                        postResponseToErrorBlock(alreadySent, exception, errorBlock, completionHandler);
                        sendAccessProfileErrorAnalytics("parseErrorOnSuccess", errorMessage);
                    }
                }
                else {
                    // Any other status is an answer this session cannot use; the caller hears it
                    // as an error.
                    String errorMessage = "Unexpected status " + statusCode + " from server, RequestID: " + response.getRequestId();
                    AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(
                            AdobeNextGenerationLicensingErrorCode.AdobeNGLErrorUnexpectedResponse, errorMessage);
                    postResponseToErrorBlock(alreadySent, exception, errorBlock, completionHandler);
                    sendAccessProfileErrorAnalytics("errorFromServer", errorMessage);
                }
            }

            @Override
            public void onError(AdobeNetworkException error) {
                //If the status code is 404, 600 or 400 and a cached profile exists, send the cached profile
                if ((error.getStatusCode().intValue() == 404 || error.getStatusCode().intValue() == 600 || error.getStatusCode().intValue() == 400) && cachedUserProfile != null) {
                    postResponseToSuccessBlock(cachedUserProfile, successBlock,completionHandler);
                } else {
                    AdobeLogger.log(Level.ERROR,TAG,"PayWall ERROR OCCURRED!! " + error.getDescription());
                    AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(error,
                            error.getErrorCode().name() + " "+ error.getDescription(), error.getData());
                    postResponseToErrorBlock(exception, errorBlock, completionHandler);
                }
                // Analytics are sent for every network error, including the cases answered with
                // the cached profile.
                sendAccessProfileErrorAnalytics("errorFromServer", error.getDescription());
            }
        };
    }

    @SuppressWarnings("unchecked")
    public JSONObject getNGLUserProfile(final String appId, final JSONObject workflowDetails, final Boolean forceRefresh) throws AdobeCSDKException {

        // Local holder so the callbacks, which can only capture effectively final references, can
        // hand back the result, error and completion flag.
        class EnclosingClassForOutput {
            boolean done = false;
            JSONObject userProfileJSON = null;
            AdobeCSDKException userProfileError = null;
        }
        // All reads and writes of the holder happen under this lock; the condition wakes the
        // waiting caller when either callback fires.
        Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        final EnclosingClassForOutput output = new EnclosingClassForOutput();

            IAdobeGenericCompletionCallback<JSONObject> completionBlock =
                    new IAdobeGenericCompletionCallback<JSONObject>() {
                        // Stores the profile, marks completion and signals the waiter; the lock
                        // makes these writes visible to the blocked thread.
                        public void onCompletion(JSONObject userProfileJSON) {
                            lock.lock();
                            output.userProfileJSON = userProfileJSON;
                            output.done = true;
                            condition.signal();
                            lock.unlock();
                        }
                    };

            IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock =
                    new IAdobeGenericErrorCallback<AdobeCSDKException>() {
                        public void onError(AdobeCSDKException userProfileError) {
                            lock.lock();
                            output.userProfileError = userProfileError;
                            output.done = true;
                            condition.signal();
                            lock.unlock();
                        }

            };
        // Passes a null handler to the asynchronous overload; this thread then blocks until one of
        // the two callbacks sets done.
        getNGLUserProfile(appId, workflowDetails, null, forceRefresh, completionBlock, errorBlock, null);

        lock.lock();
        try {
            // The loop re-checks done after each wakeup, so a spurious or early wakeup does not
            // return before a callback has run.
            while (!output.done) {
                try {
                    condition.await();
                } catch (InterruptedException e) {
                    AdobeLogger.log(Level.DEBUG, TAG, e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            lock.unlock();
        }
        // The error callback's exception is rethrown to the caller; otherwise the profile,
        // possibly null, is returned.
        if (output.userProfileError != null) {
            throw output.userProfileError;
        }

        return output.userProfileJSON;

    }


    protected AdobeNetworkHttpTaskHandle
    getResponseFor(AdobeNetworkHttpRequest request, String downloadOutputPath,
                   IAdobeNetworkCompletionHandler handler, Handler completionHandler) {
        AdobeNetworkHttpTaskHandle taskHandle = null;

        // With no output path the request is sent as a plain data request; with a path, GET
        // becomes a download and any other method an upload of that file.
        if (downloadOutputPath == null)
            taskHandle = this.getService().getResponseForDataRequest(request, AdobeNetworkRequestPriority.NORMAL, handler, completionHandler);
        else if (request.getRequestMethod() == AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET)
            taskHandle = this.getService().getResponseForDownloadRequest(request, downloadOutputPath, AdobeNetworkRequestPriority.NORMAL, handler, completionHandler);
        else
            taskHandle = this.getService().getResponseForUploadRequest(request, downloadOutputPath, AdobeNetworkRequestPriority.NORMAL, handler, completionHandler);

        return taskHandle;
    }

    private void postResponseToErrorBlock(boolean alreadySent, AdobeNextGenerationLicensingException exception, final IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock, Handler completionHandler) {
        // alreadySent means the caller has its answer from the cache, so later errors are dropped
        // rather than delivered as a second outcome.
        if (alreadySent) { return; }
        postResponseToErrorBlock(exception, errorBlock, completionHandler);
    }

    private void postResponseToSuccessBlock(boolean alreadySent, final JSONObject responseJson, final IAdobeGenericCompletionCallback<JSONObject> callback, Handler completionHandler) {
        // Suppresses a second success delivery after the cached profile was already sent.
        if (alreadySent) { return; }
        postResponseToSuccessBlock(responseJson, callback, completionHandler);
    }

    private boolean checkCacheValidityAndPassItToCaller(JSONObject cachedUserProfile, boolean forceRefresh,
                                                        IAdobeGenericCompletionCallback<JSONObject> successBlock, Handler completionHandler) {
        // Returns true when the cached profile was posted to the success block, which happens only
        // without forceRefresh and with a non-null cache.
        boolean alreadyReported = false;
        //// Pass the cache profile to successBlock
        if (!forceRefresh && cachedUserProfile != null) {
            AdobeLogger.log(Level.DEBUG,TAG,"PayWall NGL [from cache] END Time : " +  System.currentTimeMillis());
            postResponseToSuccessBlock(cachedUserProfile, successBlock, completionHandler);
            alreadyReported = true;
        }
        return alreadyReported;
    }

    private AdobeNetworkHttpRequest getUserProfileFetchRequest(String appId, JSONObject workflowDetails, JSONObject appStoreParams, JSONObject cachedUserProfile,
                                                               boolean alreadyReported, boolean isBannerWorkflow, IAdobeGenericErrorCallback<AdobeCSDKException> errorBlock,
                                                               AdobeAccessProfileQueryParams params, Handler completionHandler) {
        // Create HTTP request with headers
        URL url = null;
        try {
            // The access profile path is resolved against the service's base URL; a
            // MalformedURLException is only logged, leaving the request's URL null.
            url = new URL(NGLSessionHelper.getRelativeTo("/mobiles/access_profile/v3", this.getService().baseURL().toString()));
        } catch (MalformedURLException e) {
            AdobeLogger.log(Level.DEBUG,TAG,null,e);
        }
        AdobeNetworkHttpRequest request = new AdobeNetworkHttpRequest();
        request.setUrl(url);
        request.setRequestProperty("Content-Type","application/json");
        // Each request carries a JSON context with a fresh guid plus the session-wide guid from
        // createDunamisIngestContext.
        request.setRequestProperty("x-dunamis-ic", this.createDunamisIngestContext());

        request.setRequestMethod(AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST);
        // Without params no query params are set at all, which the stored-request comparison
        // treats differently from an empty map.
        Map<String, String> queryParams = params != null ? createQueryParams(params) : null;
        request.setQueryParams(queryParams);
        try {
            JSONObject requestBody = createNGLRequestBody(appId, workflowDetails,appStoreParams);
            // The comparison must run before storing, otherwise the new body would always match
            // itself and an eTag would always be sent.
            boolean shouldAddETag = !isBannerWorkflow && isCurrentRequestSameAsPrevious(requestBody, queryParams);
            // The stored copy is taken before the dynamic fields are added, so the next comparison
            // is not thrown off by the date, profile ID or eTag.
            storeAccessProfileRequestInCache(requestBody, queryParams);
            // Adds currentAsnpId, the optional eTag and currentDate, then encodes the body as
            // UTF-8 bytes for the POST.
            String requestBodyString = addDynamicFieldsToRequestBody(requestBody, cachedUserProfile, shouldAddETag).toString();
            byte[] requestBodyData = requestBodyString.getBytes(StandardCharsets.UTF_8);
            request.setBody(requestBodyData);
        } catch (JSONException e) {
            AdobeNextGenerationLicensingException exception = new AdobeNextGenerationLicensingException(
                    AdobeNextGenerationLicensingErrorCode.RequestJSONCreationFailed,
                    "createNGLRequestBody : " + e.getMessage());
            postResponseToErrorBlock(alreadyReported, exception, errorBlock, completionHandler);
            e.printStackTrace();
            return null;
        }
        return request;
    }

    private Map<String, String> createQueryParams(AdobeAccessProfileQueryParams params) {
        // Example: include sections {B, A} with inactive AIs enabled give include_sections="A,B"
        // and include_inactive_ais="true"; disabled flags and empty sections add nothing.
        Map<String, String> queryParams = new HashMap<>();
        // preparing the "include_sections" query param
        Set<AdobeAccessProfileQueryParams.IncludeSection> includeSections = params.getIncludeSections();
        if (includeSections != null && !includeSections.isEmpty()) {
            List<AdobeAccessProfileQueryParams.IncludeSection> list = new ArrayList<>(params.getIncludeSections());
            // Sorting gives a stable order, so equal sets produce the same string and the
            // stored-params comparison can match.
            Collections.sort(list);
            queryParams.put("include_sections", TextUtils.join(",", list));
        }

        // preparing the "include_inactive_ais" query param
        if (params.shouldIncludeInactiveAis()) {
            queryParams.put("include_inactive_ais", "true");
        }

        // preparing the "include_disabled_fis" query param
        if (params.shouldIncludeDisabledFis()) {
            queryParams.put("include_disabled_fis", "true");
        }
        return queryParams;
    }

    private String createDunamisIngestContext() {
        JSONObject dunamisJSON = new JSONObject();
        try {
            // A new guid per request, while the session guid below stays the same for the session.
            dunamisJSON.put("context.guid", UUID.randomUUID().toString());

            dunamisJSON.put("context.params.source.name", getAppNameForNGLRequest());
            dunamisJSON.put("context.params.source.version", getAppVersionForNGLRequest());
            dunamisJSON.put("context.params.source.platform", "ANDROID");
            dunamisJSON.put("context.params.source.os_version", Build.VERSION.RELEASE.toLowerCase());

            dunamisJSON.put("context.params.event.session_guid", this.sessionId);
        } catch (JSONException e) {
            AdobeLogger.log(Level.DEBUG, TAG, "createDunamisIngestContext(): " + e.getMessage());
            // On a JSON error the header falls back to an empty JSON object rather than failing
            // the request.
            return "{}";
        }
        return dunamisJSON.toString();
    }

    private void updateUserProfileCache(boolean shouldCache, JSONObject parsedResponse) {
        String userId = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        // Writes the same JSON string to the common cache, in memory and on disk, and to shared
        // preferences, so either store can serve the next lookup; nothing is stored without a user
        // ID.
        if (shouldCache && userId != null) {
            EnumSet<AdobeCommonCacheOptions> options = EnumSet.of(AdobeCommonCacheOptions.AdobeCommonCacheKeepInMemoryCache,
                    AdobeCommonCacheOptions.AdobeCommonCacheKeepOnDiskCache);
            AdobeCommonCache.getSharedInstance().addObject(parsedResponse.toString(), userId,
                    ADOBE_NGL_SESSION_CACHE_KEY, options, ADOBE_NGL_SESSION_CACHE_ID);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString(ADOBE_NGL_SESSION_CACHE_KEY, parsedResponse.toString());
            edit.apply();
        }
    }

    private void storeAccessProfileRequestInCache(JSONObject requestBody, Map<String, String> queryParams) {
        String userId = AdobeAuthKeychain.getSharedKeychain().getAdobeID();
        if (userId == null) {
            return;
        }
        // A null query map stores a null string, which shared preferences treat as removing the
        // key, so the next comparison sees null and matches a request without params.
        sharedPrefs.edit().putString(ADOBE_NGL_REQUEST_BODY_CACHE_KEY, requestBody.toString())
                .putString(ADOBE_NGL_REQUEST_PARAMS_CACHE_KEY, queryParams == null ? null : queryParams.toString())
                .apply();
    }

    private JSONObject getParsedResponseForUserProfile(String responseBodyString, String requestId)
            throws AdobeNextGenerationLicensingException, JSONException {
        // A null body becomes a parsing error instead of a NullPointerException, so the handler
        // reports it through the error block.
        if(responseBodyString == null) {
            throw new AdobeNextGenerationLicensingException(
                AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed,
                    "getNGLUserProfile : response body is null");
        }
        JSONObject parsedResponse = Util.JSONObjectWithData(responseBodyString);
        // A response without asnp or payload throws JSONException, which the completion handler
        // turns into a ResponseJSONParsingFailed error.
        JSONObject asnpJSON = parsedResponse.getJSONObject(NGL_RESPONSE_KEY_ASNP);
        String payloadString = asnpJSON.getString(NGL_RESPONSE_KEY_PAYLOAD);
        byte[] payloadBase64ToData;
        try {
            // The payload is decoded with the URL-safe alphabet and without padding; an
            // IllegalArgumentException becomes a licensing error carrying the raw payload text.
            payloadBase64ToData = Base64.decode(payloadString, Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (IllegalArgumentException e){
            throw new AdobeNextGenerationLicensingException(
                AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed,
                    e.getMessage() + " Payload: " + payloadString);
        }

        String payloadStringFromBase64Data = new String(payloadBase64ToData, StandardCharsets.UTF_8);
        JSONObject payloadJSON = new JSONObject(payloadStringFromBase64Data);
        // Replaces the encoded payload string with the parsed object, so cached and delivered
        // profiles hold readable JSON.
        asnpJSON.putOpt(NGL_RESPONSE_KEY_PAYLOAD, payloadJSON);
        // The request ID is stored in the response so it stays with the cached and delivered
        // profile.
        parsedResponse.put("x-request-id", requestId);
        return parsedResponse;
    }

    private void sendAccessProfileErrorAnalytics(String errorType, String errorMessage) {
        // Each call sends one self-contained analytics event: start, attach the error type and
        // message, then end and send.
        AdobeAnalyticsETSAccessPlatformEvent analyticsEvent = new AdobeAnalyticsETSAccessPlatformEvent();
        analyticsEvent.trackAccessProfileEvent();
        analyticsEvent.trackError(errorType,errorMessage);
        analyticsEvent.endAndTrackEvent();
    }

    private boolean isCurrentRequestSameAsPrevious(JSONObject requestBody, Map<String, String> queryParams) {
        String cachedParams = this.fetchCachedNGLData(ADOBE_NGL_REQUEST_PARAMS_CACHE_KEY);
        // Params match when both are absent or their string forms are equal; a missing stored
        // value counts as absent.
        boolean areQueryParamsSame = queryParams != null? queryParams.toString().equals(cachedParams) : cachedParams == null;
        if (!areQueryParamsSame) {
            return false;
        }
        String cachedRequestBody = this.fetchCachedNGLData(ADOBE_NGL_REQUEST_BODY_CACHE_KEY);
        // The body must match the stored body exactly as a string; any change in device, app or
        // workflow details disables the eTag.
        return requestBody.toString().equals(cachedRequestBody);
    }
}
