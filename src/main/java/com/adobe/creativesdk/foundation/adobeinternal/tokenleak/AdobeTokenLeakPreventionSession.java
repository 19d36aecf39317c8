/*
 * Decides, per request URL, whether an access token may be attached, using a host policy fetched
 * from a remote service and cached in shared preferences. A periodic job is gated by a client
 * feature-flag LiveData and by the process lifecycle. It is posted through a main-looper Handler
 * onto a single-thread executor, calls fetchIncludedDomains, then reschedules itself from the
 * cached record time and refresh interval. Each response is parsed into include, exclude,
 * ignored-app and wildcard-pattern sets, which shouldAppendToken reads; a 304 keeps the loaded
 * sets and only refreshes the record time. Failures go to an error callback and to analytics
 * events.
 */
package com.adobe.creativesdk.foundation.adobeinternal.tokenleak;

import static com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR;
import static com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_TOKEN_LEAK_INFO;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkManager;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudEndpoint;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceSession;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceType;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.analytics.AdobeAnalyticsETSTokenLeakEvent;
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.dao.AdobeFilteredDomains;
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.error.AdobeTokenLeakPreventionErrorCode;
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.error.AdobeTokenLeakPreventionException;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpService;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkRequestPriority;
import com.adobe.creativesdk.foundation.internal.net.IAdobeNetworkCompletionHandler;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKFeatureManager;
import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session that owns the token policy state and observes a lifecycle to start and stop the refresh
 * job. shouldAppendToken can run on any thread while parsing replaces fields on another, hence the
 * concurrent maps and atomics.
 */
public class AdobeTokenLeakPreventionSession extends AdobeCloudServiceSession implements DefaultLifecycleObserver {
    private static final String TAG = AdobeTokenLeakPreventionSession.class.getSimpleName();
    /**
     * Singleton holder; volatile so the double-checked lock in getSharedSession publishes a fully
     * built instance.
     */
    private static volatile AdobeTokenLeakPreventionSession tokenLeakPreventionSession;
    /**
     * Chooses which service URL set getServiceEndpoint returns; it changes only through
     * setTestingInProgressByCSDK, which also rebuilds the singleton.
     */
    private static boolean testingInProgressByCSDK = false;
    /**
     * Clamps for the refresh interval, in seconds: 86400 at most and 600 at least.
     */
    private static final int MAX_INTERVAL_ONE_DAY = 24 * 60 * 60;
    private static final int MIN_INTERVAL_TEN_MINUTES = 10 * 60;
    /**
     * Keys read from the policy JSON body.
     */
    private static final String ENABLE_FILTERING_KEY = "enableFiltering";
    private static final String IGNORE_APPS_KEY = "ignoreApps";
    private static final String EXCLUDE_KEY = "excludeList";
    private static final String INCLUDE_KEY = "includeList";
    private static final String INCLUDE_WILDCARD_KEY = "includeWildcardList";
    private static final String REFRESH_INTERVAL_KEY = "refreshInterval";
    private AdobeFilteredDomains filteredDomains;
    /**
     * Server's enableFiltering flag; false until a policy is parsed, and forced back to false when
     * the endpoint is null.
     */
    private final AtomicBoolean enableFilteringServerResponse = new AtomicBoolean(false);
    /**
     * Refresh interval in seconds, kept inside the clamps by checkAndUpdateRefreshInterval; it
     * starts at 600 so scheduling before any policy uses the minimum.
     */
    private final AtomicLong refreshInterval = new AtomicLong(MIN_INTERVAL_TEN_MINUTES);
    // Include list with the entries of the exclude list removed.
    private ConcurrentHashMap<String, Boolean> includedHosts;
    /**
     * Hosts that never get a token; shouldAppendToken also adds every host it rejects, so later
     * calls for that host stop at the first lookup.
     */
    private ConcurrentHashMap<String, Boolean> excludedHosts;
    /**
     * Client IDs for which filtering is off; compared with the auth manager's client ID in
     * isFilteringReallyEnabled.
     */
    private ConcurrentHashMap<String, Boolean> ignoredApps;
    /**
     * Compiled includeWildcardList patterns; null when the list is absent or empty, which
     * doesMatchWithAnyWildcardPattern handles.
     */
    private CopyOnWriteArraySet<Pattern> includedWildcardHosts;

    /**
     * Preference file and keys for the cached policy response; the record time is stored in epoch
     * milliseconds.
     */
    private static final String TOKEN_LEAK_CACHE_SESSION_ID = "com.adobe.cc.csdkapi.policy";
    private static final String TOKEN_LEAK_STATUS_CODE_CACHE_KEY = "csdkapi_policy_status_code";
    private static final String TOKEN_LEAK_RESPONSE_BODY_CACHE_KEY = "csdkapi_policy_response_body";
    private static final String TOKEN_LEAK_URL_CACHE_KEY = "csdkapi_policy_url";
    private static final String TOKEN_LEAK_RECORD_TIME_CACHE_KEY = "csdkapi_policy_record_time";
    /**
     * Header read from network responses; its value is sent back later as If-Modified-Since.
     */
    private static final String TOKEN_LEAK_RESPONSE_LAST_MODIFIED_HEADER_KEY = "last-modified";
    private static final String TOKEN_LEAK_RESPONSE_LAST_MODIFIED_CACHE_KEY = "csdkapi_policy_last_modified";
    /**
     * The cache outlives the process, so fetchIncludedDomains can fill the policy without a
     * request after a restart.
     */
    private final SharedPreferences sharedPrefs;
    /**
     * Response rebuilt from preferences by getCachedResponse; updateCacheRecordTime tests it for
     * null to decide whether a 304 extends the record time.
     */
    private AdobeNetworkHttpResponse cachedResponse;
    /**
     * Last-Modified value of the current policy, taken from a network header or from the stored
     * preference.
     */
    private String lastModified;
    private final AdobeCloudEndpoint serviceEndpoint;
    /**
     * Default error sink for initSession and the background job; it only logs the description.
     */
    private final IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> internalErrorCallback =
            new IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException>() {
                @Override public void onError(AdobeTokenLeakPreventionException error) {
                    AdobeLogger.log(Level.ERROR, TAG, error.getDescription());
                }
            };

    /**
     * Token attached to each Handler post of the job, so hasMessages and
     * removeCallbacksAndMessages can find or drop pending runs by it.
     */
    static final String TLP_JOB_TAG = TokenFilteringJob.class.getSimpleName();
    /**
     * Created lazily in handleTLPFlagChanges when the flag turns on; while null,
     * startTLPJobIfNotRunning does nothing.
     */
    private ExecutorService filteringJobService = null;
    private Handler filteringJobHandler = null;
    private TokenFilteringJob tokenFilteringJob = null;
    /**
     * Set by releaseJobs and read in handleTLPFlagChanges, so a flag change delivered after
     * release cannot rebuild the job.
     */
    private volatile boolean isReleased = false;

    /**
     * Lifecycle that gates the job, which runs only at RESUMED or above; tests replace it through
     * setAndObserveOnTestLifeCycleOwner.
     */
    private LifecycleOwner lifecycleOwner = ProcessLifecycleOwner.get();

    /**
     * sharedPrefs is assigned before initSession, because the flag observer that initSession
     * registers can start a job that reads the preferences.
     */
    private AdobeTokenLeakPreventionSession(AdobeCloudEndpoint serviceEndpoint) {
        super(serviceEndpoint);
        setUpService();
        setDisconnectionNotifier(
                AdobeInternalNotificationID.AdobeTokenLeakPreventionServiceDisconnectedNotification);
        setupOngoingConnectionTimer(15, false);
        this.serviceEndpoint = serviceEndpoint;
        sharedPrefs = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder()
                .getApplicationContext().getSharedPreferences(TOKEN_LEAK_CACHE_SESSION_ID, Context.MODE_PRIVATE);
        // Lifecycle.addObserver must run on the main thread; from any other thread the
        // registration is posted with zero delay and so happens after the constructor returns.
        if (isMainThread()) {
            lifecycleOwner.getLifecycle().addObserver(this);
        } else {
            HandlerCompat.postDelayed(new Handler(Looper.getMainLooper()), () ->
                    lifecycleOwner.getLifecycle().addObserver(this), null, 0);
        }
        initSession();
    }

    /**
     * Test constructor: injects the HTTP service, makes itself the singleton directly, and adds no
     * lifecycle observer; tests attach one with setAndObserveOnTestLifeCycleOwner.
     */
    AdobeTokenLeakPreventionSession(AdobeNetworkHttpService networkHttpService) {
        super(networkHttpService, AdobeCloudServiceType.AdobeCloudServiceTypeTokenLeakPrevention.name());
        tokenLeakPreventionSession = this;
        serviceEndpoint = getServiceEndpoint();
        sharedPrefs =
            AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext()
                        .getSharedPreferences(TOKEN_LEAK_CACHE_SESSION_ID, Context.MODE_PRIVATE);
        initSession();
    }

    /**
     * Double-checked locking: the unlocked read keeps repeat calls cheap, and the second check
     * inside the lock stops two threads from both building a session.
     */
    public static AdobeTokenLeakPreventionSession getSharedSession() {
        if (tokenLeakPreventionSession == null) {
            synchronized (AdobeTokenLeakPreventionSession.class) {
                if (tokenLeakPreventionSession == null) {
                    tokenLeakPreventionSession = getSessionForCloudEndpoint(getServiceEndpoint());
                }
            }
        }
        return tokenLeakPreventionSession;
    }

    /**
     * With the testing flag on, the production, stage and pre-prod slots all point to one URL;
     * otherwise each environment gets its own.
     */
    public static AdobeCloudEndpoint getServiceEndpoint() {
        final String defaultServiceURL = testingInProgressByCSDK ? "https://csdkapi-stage-va6.stage.cloud.adobe.io/v3/policy.json" : "https://csdkapi-policy.adobe.com/v3/policy.json";
        final String stageServiceURL = testingInProgressByCSDK ? "https://csdkapi-stage-va6.stage.cloud.adobe.io/v3/policy.json" : "https://csdkapi-policy.stage.adobe.com/v3/policy.json";
        final String preProdServiceURL = testingInProgressByCSDK ? "https://csdkapi-stage-va6.stage.cloud.adobe.io/v3/policy.json" : "https://csdkapi-policy.stage.adobe.com/v3/policy.json";
        return getServiceEndpoint(AdobeCloudServiceType.AdobeCloudServiceTypeTokenLeakPrevention.name(), defaultServiceURL, stageServiceURL, preProdServiceURL, null, null, AdobeCloudServiceType.AdobeCloudServiceTypeTokenLeakPrevention);
    }

    /**
     * A null endpoint falls back to the default; each call builds a new session, and only
     * getSharedSession stores it.
     */
    public static AdobeTokenLeakPreventionSession getSessionForCloudEndpoint(AdobeCloudEndpoint endpoint) {
        if (endpoint == null) {
            endpoint = getServiceEndpoint();
        }
        return new AdobeTokenLeakPreventionSession(endpoint);
    }

    /**
     * Called from the constructor before serviceEndpoint is assigned; it configures with the
     * result of getServiceEndpoint, not with the constructor argument.
     */
    @Override
    public void setUpService() {
        final AdobeCloudEndpoint endpoint = getServiceEndpoint();
        configureEndpoint(endpoint);
    }

    /**
     * Snapshot published by writeToAllFields; null until a cached or fetched policy has been
     * parsed.
     */
    public AdobeFilteredDomains getFilteredDomains() {
        return filteredDomains;
    }

    /**
     * For host h: flag forced off by the client gives true; filtering not really enabled gives
     * true; h excluded gives false; h in the include list gives true; otherwise true only if a
     * wildcard pattern fully matches h. Hosts accepted by pattern are added to includedHosts and
     * rejected hosts to excludedHosts, so the next call for h is settled by a map lookup.
     */
    public boolean shouldAppendToken(URL url) {
        if (isFilteringForceDisabledByClientApp())
            return true;
        boolean appendToken = true;
        if (isFilteringReallyEnabled()) {
            if(excludedHosts != null && excludedHosts.containsKey(url.getHost())) {
                appendToken = false;
            } else {
                if (includedHosts != null && !includedHosts.isEmpty()) {
                    appendToken = includedHosts.containsKey(url.getHost());
                }
                if (!appendToken) {
                    // check if it matches with any wildcard patterns
                    appendToken = doesMatchWithAnyWildcardPattern(url);
                    // putIfAbsent lets concurrent callers add the same host without conflict;
                    // values are always true because the maps serve as sets.
                    if (appendToken && includedHosts != null) {
                        includedHosts.putIfAbsent(url.getHost(), true);
                    }
                }
            }
            // Because the rejection is stored, a host matched by no pattern stays rejected until a
            // new parse replaces excludedHosts.
            if (!appendToken) {
                if(excludedHosts != null)
                    excludedHosts.putIfAbsent(url.getHost(), true);
                AdobeLogger.log(Level.DEBUG, TAG, "Access token not included for domain: " + url.getHost());
            }
        }
        return appendToken;
    }

    /**
     * Uses matches(), so a pattern must cover the whole host, not just part of it.
     */
    private boolean doesMatchWithAnyWildcardPattern(URL url) {
        if (includedWildcardHosts == null || includedWildcardHosts.isEmpty()) {
            return false;
        }
        for (Pattern includedWildcardHost : includedWildcardHosts) {
            if (includedWildcardHost.matcher(url.getHost()).matches()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTestingInProgressByCSDK() {
        return testingInProgressByCSDK;
    }

    /**
     * Tears down the service and job of the current singleton, flips the flag that
     * getServiceEndpoint reads, and builds a new shared session against the other URL set. A
     * shared session must already exist.
     */
    public static AdobeTokenLeakPreventionSession setTestingInProgressByCSDK(boolean testing) {
        tokenLeakPreventionSession.tearDownService();
        tokenLeakPreventionSession.releaseJobs();
        tokenLeakPreventionSession = null;
        testingInProgressByCSDK = testing;
        return getSharedSession();
    }

    /**
     * isReleased is set first so a flag change arriving meanwhile does nothing; pending posts are
     * dropped before the executor stops accepting work.
     */
    private void releaseJobs() {
        isReleased = true;
        cancelAnyRunningTLPJobs();
        if (filteringJobService != null) {
            filteringJobService.shutdown();
        }
        if (isMainThread()) {
            lifecycleOwner.getLifecycle().removeObserver(this);
        } else {
            HandlerCompat.postDelayed(new Handler(Looper.getMainLooper()), () ->
                    lifecycleOwner.getLifecycle().removeObserver(this), null, 0);
        }
    }

    /**
     * Swaps in test executor and handler and builds a job bound to them; handleTLPFlagChanges
     * keeps these because they are no longer null.
     */
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    void setTestFilteringJob(ExecutorService testFilteringJobService, Handler testFilteringJobHandler) {
        filteringJobService = testFilteringJobService;
        filteringJobHandler = testFilteringJobHandler;
        tokenFilteringJob = new TokenFilteringJob(testFilteringJobService, testFilteringJobHandler);
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public void setAndObserveOnTestLifeCycleOwner(LifecycleOwner testLCO) {
        lifecycleOwner = testLCO;
        testLCO.getLifecycle().addObserver(this);
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    void fetchIncludedDomains(IAdobeGenericCompletionCallback<AdobeFilteredDomains> completionCallback, IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback) {
        if(serviceEndpoint == null){
            // With the server flag false, isFilteringReallyEnabled is false and shouldAppendToken
            // gives tokens to every host.
            enableFilteringServerResponse.getAndSet(false);
            reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.INVALID_ENDPOINT,
                    "CSDK TLP policy endpoint is invalid, disable filtering.",
                    ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR, "Endpoint is set to null for csdkapi-policy.adobe.com service, disable filtering.", null);
            return;
        }
        // read cache
        boolean isUrlChangedOnCache = false;
        // getCachedResponse also stores its result in the cachedResponse field, which
        // updateCacheRecordTime reads on a later 304.
        cachedResponse = getCachedResponse();
        final URL tokenLeakEndpoint = (URL) serviceEndpoint.getServiceURLs().get(AdobeCloudServiceType.
                                                                    AdobeCloudServiceTypeTokenLeakPrevention.name());
        // A cached body from another URL is still loaded when nothing else is, but it forces a new
        // request without If-Modified-Since. A cache load sends no success event and takes
        // lastModified from preferences.
        if (cachedResponse != null) {
            // if url is changed on Cache
            if (tokenLeakEndpoint != null &&
                    !tokenLeakEndpoint.toString().equalsIgnoreCase(cachedResponse.getUrl().toString()))
                isUrlChangedOnCache = true;
            // Fill the configuration from cache if it hasn't been loaded yet.
            if(getFilteredDomains() == null) writeToAllFields(cachedResponse, errorCallback, false);
            // final check for an invalid cache.
            if (isCacheValid(cachedResponse) && !isUrlChangedOnCache) {
                // Fresh cache for the same URL, so no request is made. Example: record time T and
                // refreshInterval 600 in the body; every call up to T + 600000 ms ends here.
                completionCallback.onCompletion(getFilteredDomains());
                return;
            }
        }
        // if the cache has url of some other env or cache is invalid
        final AdobeNetworkHttpRequest request = new AdobeNetworkHttpRequest();
        request.setUrl(tokenLeakEndpoint);
        request.setRequestProperty("Content-Type", "application/json");
        // Don't add the client id to token leak requests
        request.setShouldAddClientId(false);
        request.setRequestMethod(AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET);
        // Read from preferences rather than the field, so a value saved by an earlier process is
        // used. It is skipped when the URL changed, so the other environment returns a full body.
        lastModified = sharedPrefs.getString(TOKEN_LEAK_RESPONSE_LAST_MODIFIED_CACHE_KEY, null);
        if(lastModified != null && !isUrlChangedOnCache) {
            request.setRequestProperty("If-Modified-Since", lastModified);
        }

        final AdobeNetworkHttpService httpService = getService();
        // This path calls the error callback directly, so unlike reportErrorToClientAndAnalytics
        // it sends no analytics event.
        if (httpService == null) {
            errorCallback.onError(new AdobeTokenLeakPreventionException(AdobeTokenLeakPreventionErrorCode.NO_CLOUD_SPECIFIED,
                    "Adobe cloud not specified."));
        } else {
            httpService.getResponseForDataRequest(request,
                    AdobeNetworkRequestPriority.NORMAL,
                    getCompletionHandler(completionCallback, errorCallback),
                    null);
        }
    }

    private void setFilteredDomains(AdobeFilteredDomains filteredDomains) {
        this.filteredDomains = filteredDomains;
    }

    /**
     * 200 and 202 replace the policy and 304 keeps it. Any other success code is reported as
     * REQUEST_FAILED_BY_SERVER with an INFO event. A 503 error becomes SERVICE_NOT_RESPONDING, and
     * every other error becomes REQUEST_FAILED_BY_SERVER with an ERROR event.
     */
    private IAdobeNetworkCompletionHandler getCompletionHandler(final IAdobeGenericCompletionCallback<AdobeFilteredDomains> completionCallback, final IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback) {

        return new IAdobeNetworkCompletionHandler() {
            @Override
            public void onSuccess(AdobeNetworkHttpResponse response) {
                final int statusCode = response.getStatusCode();
                // URLString ends with a space so it can sit directly before the next words of a
                // message.
                String URLString = "";
                if (response.getUrl() != null)
                    URLString = response.getUrl().toString() + " ";
                // Becomes the exception description when the status code is unexpected.
                String dataString = (response.getDataString() != null) ? response.getDataString()
                        : "No response string";
                switch (statusCode) {
                    case 200:
                    case 202: {
                        handleIncludedListModification(response, completionCallback, errorCallback);
                        break;
                    }
                    case 304: {
                        handleIncludedListRemainingSame(response, completionCallback, errorCallback);
                        break;
                    }
                    default: {
                        // With an INFO event type, reportThisToAnalyticsServer tracks this as info
                        // carrying only the message, not as an error with the code.
                        reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.REQUEST_FAILED_BY_SERVER,
                                URLString + "Responded with statusCode = " + statusCode + " in request ID :" + response.getRequestId(),
                                ADOBE_EVENT_TYPE_TOKEN_LEAK_INFO, dataString, response);
                    }
                }
            }

            @Override
            public void onError(AdobeNetworkException error) {
                final int statusCode = error.getStatusCode();
                String URLString ="";
                // An error without a response leaves the URL out of the message.
                if(error.getResponse() != null)
                    URLString = error.getResponse().getUrl().toString() + " ";
                switch (statusCode) {
                    case 503: {
                        reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.SERVICE_NOT_RESPONDING,
                                "Failed to retrieve CSDK TLP policy because endpoint " + URLString + "is unavailable.",ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR
                        , error.getDescription(), error.getResponse());
                        break;
                    }
                    default: {
                        reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.REQUEST_FAILED_BY_SERVER,
                                "Failed to retrieve CSDK TLP policy with error domain = " + URLString
                                        + "and code = " + statusCode, ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR, error.getDescription(),
                                                                                                            error.getResponse());
                    }
                }
            }
        };
    }

    /**
     * The body is cached before parsing, so a body that then fails to parse is still stored and is
     * read back from the cache later. Completion runs after writeToAllFields whatever the parse
     * outcome, handing over whichever snapshot filteredDomains holds.
     */
    private void handleIncludedListModification(AdobeNetworkHttpResponse response, IAdobeGenericCompletionCallback<AdobeFilteredDomains> completionCallback, IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback) {
        if (response.getDataString() == null) {
            reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.EMPTY_RESPONSE,
                    "Response body is null", ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR, "Server did not send " +
                    "includeList or sent empty includeList in request-id : " + response.getRequestId(), response);
        } else {
            putCacheResponse(response);
            writeToAllFields(response, errorCallback, true);
            completionCallback.onCompletion(getFilteredDomains());
        }
    }

    /**
     * Parses the body into the shared fields, clamps the refresh interval, then publishes an
     * AdobeFilteredDomains snapshot built from them. Examples: a missing refreshInterval becomes
     * 86400 seconds, and 60 becomes 600.
     */
    private void writeToAllFields(AdobeNetworkHttpResponse response, IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback, boolean isResponseFromNetwork) {
        try {
            String responseString = response.getDataString();
            // Throwing here routes a missing body through the INVALID_JSON branch.
            if (responseString == null) throw new JSONException("Response body absent");
            JSONObject responseJSON = Util.JSONObjectWithData(responseString);
            populateFieldsFromServerResponse(response, responseJSON, errorCallback, isResponseFromNetwork);
            int refreshInterval = responseJSON.optInt(REFRESH_INTERVAL_KEY, MAX_INTERVAL_ONE_DAY);
            checkAndUpdateRefreshInterval(refreshInterval);
            // this makes sure that fields are available at any time
            setFilteredDomains(new AdobeFilteredDomains(this.includedHosts, this.excludedHosts,
                    this.ignoredApps, this.lastModified, this.enableFilteringServerResponse.get(),
                    this.refreshInterval.get(), this.includedWildcardHosts));
            // Cache loads skip this event, so only policies that arrive from the network are
            // reported.
            if(isResponseFromNetwork) {
                reportThisToAnalyticsServer(ADOBE_EVENT_TYPE_TOKEN_LEAK_INFO, null, "Successfully received " +
                        "CSDK TLP policy from " + response.getUrl().toString() + ". Filtering is " + ((isFilteringReallyEnabled()) ? "enabled" : "disabled"));
            }
        } catch (JSONException error) {
            AdobeLogger.log(Level.ERROR, TAG, error.getMessage());
            reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.INVALID_JSON,
                    "Failed to parse CSDK TLP policy.", ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR,
                    "Failed to parse JSON", response);
        } catch (AdobeTokenLeakPreventionException e) {
            // Thrown by convertJSONArrayToStringMap, possibly after some maps were already
            // replaced; filteredDomains keeps its earlier snapshot because it is set only after
            // parsing succeeds.
            AdobeLogger.log(Level.ERROR, TAG, e.getMessage());
            reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.ERROR_PARSING_JSON,
                    e.getDescription(), ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR,
                    "Failed to parse JSON", response);
        }
    }

    /**
     * This marks the last time when CSDK received a valid response on the token leak policy.
     * and keeps the current local copy of the filtered domains.
     */
    private void handleIncludedListRemainingSame(AdobeNetworkHttpResponse response, IAdobeGenericCompletionCallback<AdobeFilteredDomains> completionCallback, IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback) {
        // With a policy loaded, a 304 only moves the record time to now, so
        // computeScheduleInterval waits a full interval again.
        if(getFilteredDomains() != null) {
            updateCacheRecordTime();
            reportThisToAnalyticsServer(ADOBE_EVENT_TYPE_TOKEN_LEAK_INFO, null,
                "CSDK TLP policy was not modified since " + ((lastModified == null) ? "previous transmission" : lastModified));
            completionCallback.onCompletion(getFilteredDomains());
        }
        else {
            // Nothing is loaded, so the 304 response is handled as a new policy. Clearing
            // lastModified and its stored value makes the next request unconditional, so the
            // server must send the full policy.
            handleIncludedListModification(response, completionCallback, errorCallback);
            // No filtered domains were loaded, so the stored "last-modified" value is not reused.
            lastModified = null;
            sharedPrefs.edit().remove(TOKEN_LEAK_RESPONSE_LAST_MODIFIED_CACHE_KEY).apply();
        }
    }

    /**
     * Only an ERROR event with a subcode is tracked as an error; every other case, including ERROR
     * with a null subcode, is tracked as info with just the description. Ending the event also
     * sends it.
     */
    private void reportThisToAnalyticsServer(final AdobeAnalyticsEventParams.Type eventType, final String subcode, final String description) {
        final AdobeAnalyticsETSTokenLeakEvent tokenLeakEvent = new AdobeAnalyticsETSTokenLeakEvent(eventType);

        if (eventType == ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR && null != subcode) {
            tokenLeakEvent.trackError(subcode, description);
        } else {
            tokenLeakEvent.trackInfo(description);
        }

        tokenLeakEvent.endAndTrackEvent();
    }

    /**
     * Reads the listType array as a set of strings whose values are always true, so duplicates
     * collapse. A missing or empty array gives an empty map, and this is reported as
     * EMPTY_DOMAIN_LIST only for includeList when a callback is given.
     */
    private ConcurrentHashMap<String, Boolean> convertJSONArrayToStringMap(AdobeNetworkHttpResponse response, JSONObject json, String listType, IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback) throws AdobeTokenLeakPreventionException {
        JSONArray jsonArray = json.optJSONArray(listType);
        if (jsonArray == null || jsonArray.length() == 0) {
            if(errorCallback != null && listType.equals(INCLUDE_KEY)) {
                reportErrorToClientAndAnalytics(errorCallback, AdobeTokenLeakPreventionErrorCode.EMPTY_DOMAIN_LIST,
                        "CSDK TLP policy's \"includeList\" is invalid", ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR,
                        "Server did not send includeList or sent empty includeList", response);
            }
            return new ConcurrentHashMap<String, Boolean>(0);
        } else {
            Type listOfSomeType = new TypeToken<ArrayList<String>>() {}.getType();
            try {
                // optString on an array yields its JSON text, which the shared Gson reads back as
                // an ArrayList of strings.
                ArrayList<String> list = getSharedGson().fromJson(json.optString(listType), listOfSomeType);
                ConcurrentHashMap<String, Boolean> result = new ConcurrentHashMap<String, Boolean>(list.size());
                for (String string : list) {
                    result.put(string, true);
                }
                return result;
            } catch (NullPointerException e) {
                throw new AdobeTokenLeakPreventionException(AdobeTokenLeakPreventionErrorCode.
                        ERROR_PARSING_JSON, "Failed in json conversion. Error: " + e.getMessage());
            }
        }
    }

    /**
     * Clamps to the range 600 to 86400 seconds. Examples: 30 becomes 600, 3600 stays 3600, 100000
     * becomes 86400.
     */
    private void checkAndUpdateRefreshInterval(int refreshInterval) {
        refreshInterval = (refreshInterval < MIN_INTERVAL_TEN_MINUTES) ? MIN_INTERVAL_TEN_MINUTES :
                (refreshInterval > MAX_INTERVAL_ONE_DAY) ? MAX_INTERVAL_ONE_DAY : refreshInterval;
        if(refreshInterval != this.refreshInterval.get())
            this.refreshInterval.set(refreshInterval);
    }

    /**
     * Replaces every map and the wildcard set from one body, so no entry of an earlier policy
     * survives. Only the include list reports being empty.
     */
    private void populateFieldsFromServerResponse(AdobeNetworkHttpResponse response, JSONObject responseJSON,
                IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback,
                       boolean isResponseFromNetwork) throws AdobeTokenLeakPreventionException {
        includedHosts = convertJSONArrayToStringMap(response, responseJSON, INCLUDE_KEY, errorCallback);
        excludedHosts = convertJSONArrayToStringMap(response, responseJSON, EXCLUDE_KEY, null);
        ignoredApps = convertJSONArrayToStringMap(response, responseJSON, IGNORE_APPS_KEY, null);

        includedWildcardHosts = parseAndCompileIncludeListPattern(responseJSON);

        // Remove excluded hosts from the include list.
        if(includedHosts != null && excludedHosts != null) {
            for (String key: excludedHosts.keySet()) {
                includedHosts.remove(key);
            }
        }

        // A network response without the header keeps the earlier value; a cache load prefers the
        // stored preference and falls back to the field.
        if (isResponseFromNetwork) {
            String headerValue = response.getHeaderValueForKey(TOKEN_LEAK_RESPONSE_LAST_MODIFIED_HEADER_KEY);
            lastModified = (headerValue == null) ? lastModified : headerValue;
        } else {
            lastModified = sharedPrefs.getString(TOKEN_LEAK_RESPONSE_LAST_MODIFIED_CACHE_KEY, lastModified);
        }
        // A missing flag means filtering is off.
        enableFilteringServerResponse.set(responseJSON.optBoolean(ENABLE_FILTERING_KEY, false));
    }

    /**
     * Compiles each entry as a regular expression. Invalid entries are reported as
     * ERROR_COMPILING_PATTERN events and skipped, so the set is empty but not null when every
     * entry fails. An absent or empty list gives null.
     */
    private CopyOnWriteArraySet<Pattern> parseAndCompileIncludeListPattern(JSONObject jsonObject) {
        JSONArray wildCardIncludeList = jsonObject.optJSONArray(INCLUDE_WILDCARD_KEY);
        if(wildCardIncludeList == null || wildCardIncludeList.length() == 0) {
            return null;
        }
        CopyOnWriteArraySet<Pattern> result = new CopyOnWriteArraySet<>();
        for (int i = 0; i < wildCardIncludeList.length(); i++) {
            try {
                Pattern pattern = Pattern.compile(wildCardIncludeList.optString(i));
                result.add(pattern);
            } catch (PatternSyntaxException e) {
                reportThisToAnalyticsServer(ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR, AdobeTokenLeakPreventionErrorCode.ERROR_COMPILING_PATTERN.name(),
                        "Invalid pattern in includeWildcardList: " + e.getPattern() + " Error: " + e.getDescription());
            }
        }
        return result;
    }

    /**
     * Cancels any WorkManager unique work named by TAG, then observes the TLP feature flag, whose
     * changes create or cancel the job through handleTLPFlagChanges. LiveData.observe must run on
     * the main thread, hence the post from other threads.
     */
    private void initiateJob(IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback) {
        final Context applicationContext = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        if (applicationContext == null) {
            // Goes straight to the callback, so no analytics event is sent.
            errorCallback.onError(new AdobeTokenLeakPreventionException(AdobeTokenLeakPreventionErrorCode.APPLICATION_CONTEXT_MISSING,
                    "Please pass application context in CSDK initialization"));
            return;
        }
        WorkManager.getInstance(applicationContext).cancelUniqueWork(TAG);
        MutableLiveData<Boolean> tlpFlagLiveData = AdobeCSDKFeatureManager.isFeatureEnabled(AdobeCSDKFeatureManager.Feature.TLP);
        if (isMainThread()) {
            tlpFlagLiveData.observe(lifecycleOwner, this::handleTLPFlagChanges);
        } else {
            HandlerCompat.postDelayed(new Handler(Looper.getMainLooper()),
                    () -> tlpFlagLiveData.observe(lifecycleOwner, this::handleTLPFlagChanges), null, 0);
        }
    }

    /**
     * On true, builds any missing handler, executor and job, keeping ones set by tests, and starts
     * the job only while resumed; otherwise onResume starts it later. On false or null, pending
     * runs are dropped but the executor stays alive.
     */
    private void handleTLPFlagChanges(Boolean isTLPFlagEnabled) {
        if (isReleased) {
            return;
        }
        if (Boolean.TRUE.equals(isTLPFlagEnabled)) {
            if (filteringJobHandler == null) {
                // The handler only times posts on the main looper; the job itself runs on the
                // single-thread executor.
                filteringJobHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            }
            if (filteringJobService == null) {
                filteringJobService = Executors.newSingleThreadExecutor();
            }
            if (tokenFilteringJob == null) {
                tokenFilteringJob = new TokenFilteringJob(filteringJobService, filteringJobHandler);
            }
            if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                startTLPJobIfNotRunning();
            }
        } else {
            AdobeLogger.log(Level.DEBUG, TAG, "TLP Disabled by client app");
            cancelAnyRunningTLPJobs();
        }
    }

    /**
     * Filtering is in effect only when all three hold: server flag on, include list not empty, and
     * the app's client ID absent from ignoredApps. If any fails, shouldAppendToken attaches tokens
     * to every host.
     */
    private boolean isFilteringReallyEnabled() {
        boolean isEnableFlagOn = enableFilteringServerResponse.get();
        boolean isIncludeListValid = includedHosts != null && !includedHosts.isEmpty();
        boolean isAppInIncludeList = ignoredApps != null && ignoredApps.containsKey(AdobeAuthManager.sharedAuthManager()
                .getClientID());
        return isEnableFlagOn && isIncludeListValid && !isAppInIncludeList;
    }

    /**
     * Only an explicit false counts; a null value does not disable filtering.
     */
    private boolean isFilteringForceDisabledByClientApp() {
        Boolean isTLPFlagEnabled = AdobeCSDKFeatureManager.isFeatureEnabled(AdobeCSDKFeatureManager.Feature.TLP)
                .getValue();
        return (isTLPFlagEnabled != null && !isTLPFlagEnabled);
    }

    /**
     * The client receives an exception holding exceptionDescription and the response. The log and
     * the analytics event get reportToClientMessage, and analytics also gets the error code name
     * as subcode.
     */
    private void reportErrorToClientAndAnalytics(
                IAdobeGenericErrorCallback<AdobeTokenLeakPreventionException> errorCallback,
                AdobeTokenLeakPreventionErrorCode errorCode, String reportToClientMessage,
                AdobeAnalyticsEventParams.Type analyticsEventName, String exceptionDescription, AdobeNetworkHttpResponse response) {

        AdobeLogger.log(Level.ERROR, TAG, reportToClientMessage);
        AdobeTokenLeakPreventionException exception =
                new AdobeTokenLeakPreventionException(errorCode, exceptionDescription);
        if(response != null) exception.setResponse(response);
        errorCallback.onError(exception);
        reportThisToAnalyticsServer(analyticsEventName, errorCode.name(), reportToClientMessage);
    }

    /**
     * Clears policy state before the flag observer is set up, so tokens go to all hosts until a
     * policy loads. refreshInterval is not reset here.
     */
    private void initSession() {
        includedHosts = null;
        excludedHosts = null;
        enableFilteringServerResponse.set(false);
        ignoredApps = null;
        lastModified = null;
        includedWildcardHosts = null;
        initiateJob(internalErrorCallback);
    }

    /**
     * Skips null bodies. Setting the record time to now starts the freshness window used by
     * isCacheValid and computeScheduleInterval. A null last-modified header stores null, which
     * SharedPreferences treats as removing the key.
     */
    private void putCacheResponse(AdobeNetworkHttpResponse networkResponse) {
        String dataString = networkResponse.getDataString();
        if (dataString == null) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(TOKEN_LEAK_STATUS_CODE_CACHE_KEY, networkResponse.getStatusCode());
        editor.putString(TOKEN_LEAK_RESPONSE_BODY_CACHE_KEY, dataString);
        editor.putString(TOKEN_LEAK_URL_CACHE_KEY, networkResponse.getUrl().toString());
        editor.putLong(TOKEN_LEAK_RECORD_TIME_CACHE_KEY, System.currentTimeMillis());
        editor.putString(TOKEN_LEAK_RESPONSE_LAST_MODIFIED_CACHE_KEY,
                networkResponse.getHeaderValueForKey("last-modified"));
        editor.apply();
    }

    /**
     * Returns null unless body, status, record time and URL are all stored and the URL parses.
     * Headers are not restored, so last-modified is read from preferences instead.
     */
    private AdobeNetworkHttpResponse getCachedResponse() {
        String responseBody = sharedPrefs.getString(TOKEN_LEAK_RESPONSE_BODY_CACHE_KEY, null);
        int statusCode = sharedPrefs.getInt(TOKEN_LEAK_STATUS_CODE_CACHE_KEY, -1);
        long recordTime = sharedPrefs.getLong(TOKEN_LEAK_RECORD_TIME_CACHE_KEY, -1);
        String url = sharedPrefs.getString(TOKEN_LEAK_URL_CACHE_KEY, null);
        if (responseBody == null || statusCode == -1 || recordTime == -1 || url == null) return null;
        cachedResponse = new AdobeNetworkHttpResponse();
        try {
            cachedResponse.setURL(new URL(url));
        } catch (MalformedURLException e) {
            return null;
        }
        cachedResponse.setData(ByteBuffer.wrap(responseBody.getBytes()));
        cachedResponse.setStatusCode(statusCode);
        return cachedResponse;
    }

    /**
     * Refreshes only the cache record time when a <code>304 NOT_MODIFIED</code> status is received,
     * keeping the stored response body.
     */
    private void updateCacheRecordTime() {
        // cachedResponse was filled by getCachedResponse in this fetch; without it there is no
        // stored body to extend, so lastModified is cleared instead.
        if (cachedResponse != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(TOKEN_LEAK_RECORD_TIME_CACHE_KEY, System.currentTimeMillis()).apply();
        } else {
            lastModified = null;
        }
    }

    /**
     * Fresh means now is at most record time plus the body's refreshInterval. This reads the raw
     * value in seconds, defaulting to 0, not the clamped field. Example: record time 1000000 ms
     * and refreshInterval 900 give freshness through 1900000 ms.
     */
    private boolean isCacheValid(AdobeNetworkHttpResponse response) {
        String responseString = response.getDataString();
        if (responseString == null) return false;
        JSONObject responseJSON;
        try {
            responseJSON = Util.JSONObjectWithData(responseString);
        } catch (JSONException e) {
            AdobeLogger.log(Level.ERROR, TAG, responseString + " INVALID JSON");
            return false;
        }
        long recordTime = sharedPrefs.getLong(TOKEN_LEAK_RECORD_TIME_CACHE_KEY, 0);
        long refreshInterval = TimeUnit.SECONDS.toMillis(responseJSON.optInt(REFRESH_INTERVAL_KEY,
                0));
        long currentTime = System.currentTimeMillis();
        AdobeLogger.log(Level.DEBUG, TAG, "Cache valid till: " + (recordTime + refreshInterval) +
                " Current time: " + currentTime);
        return currentTime <= (recordTime + refreshInterval);
    }

    // *** Lifecycle callbacks

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Uses the flag's current value; if it is not true now, handleTLPFlagChanges starts the
        // job once it becomes true.
        MutableLiveData<Boolean> tlpFlagLiveData = AdobeCSDKFeatureManager.isFeatureEnabled(AdobeCSDKFeatureManager.Feature.TLP);
        if (Boolean.TRUE.equals(tlpFlagLiveData.getValue())) {
            startTLPJobIfNotRunning();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Only pending posts are removed. A fetch already running on the executor finishes, and
        // its reschedule is skipped because the lifecycle is no longer resumed.
        cancelAnyRunningTLPJobs();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // After shutdown, startTLPJobIfNotRunning returns early, and handleTLPFlagChanges builds
        // no new executor because the field is not null.
        if (filteringJobService != null) {
            filteringJobService.shutdown();
        }
    }

    /**
     * Needs a live executor, a handler and a job. The hasMessages check on the tag token keeps
     * this method from queuing a second pending run, and the zero delay still defers execution to
     * the main looper.
     */
    private void startTLPJobIfNotRunning() {
        if (filteringJobService == null || filteringJobService.isShutdown()) {
            return;
        }
        if (filteringJobHandler == null || tokenFilteringJob == null) {
            return;
        }
        if (!filteringJobHandler.hasMessages(0, TLP_JOB_TAG)) {
            HandlerCompat.postDelayed(filteringJobHandler,
                    () -> filteringJobService.execute(tokenFilteringJob), TLP_JOB_TAG, 0);
        }
    }

    /**
     * Removes only queued posts tagged TLP_JOB_TAG; runnables already handed to the executor are
     * unaffected.
     */
    private void cancelAnyRunningTLPJobs() {
        if (filteringJobHandler != null) {
            AdobeLogger.log(Level.DEBUG, TAG, "Cancelling scheduled TLP task");
            filteringJobHandler.removeCallbacksAndMessages(TLP_JOB_TAG);
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runnable run on the single-thread executor. Each run fetches the policy and, after success,
     * failure or no network, posts the next run through the handler. The loop ends when the
     * lifecycle leaves RESUMED or the executor shuts down.
     */
    public class TokenFilteringJob implements Runnable {

        private final ExecutorService executor;
        private final Handler handler;

        public TokenFilteringJob(ExecutorService executor, Handler handler) {
            this.executor = executor;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Checked again on each run because onPause or onDestroy may have happened between
            // posting and execution.
            if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                    && !executor.isShutdown()) {
                if (AdobeNetworkReachabilityUtil.isOnline()) {
                    AdobeLogger.log(Level.INFO, TAG, "Starting filtering job: "
                            + System.currentTimeMillis());
                    fetchIncludedDomains(
                            tokenLeakFilteredDomains -> {
                                long delay = computeScheduleInterval();
                                AdobeLogger.log(Level.INFO, TAG, "Fetching token leak policy complete: "
                                        + System.currentTimeMillis() + ". Next run in " + delay);
                                scheduleNextFilteringJob(executor, handler, delay);
                            },
                            (error) -> {
                                long delay = computeScheduleInterval();
                                AdobeLogger.log(Level.INFO, TAG, "Fetching token leak policy failed: "
                                        + System.currentTimeMillis() + ". Rescheduling it in " + delay);
                                scheduleNextFilteringJob(executor, handler, delay);
                                // The error is also passed to the internal callback, which only
                                // logs it.
                                internalErrorCallback.onError(error);
                            });
                } else {
                    // Offline: no fetch is tried; the job retries after the same computed delay.
                    long delay = computeScheduleInterval();
                    AdobeLogger.log(Level.INFO, TAG, "Fetching token leak policy failed because of no network: "
                            + System.currentTimeMillis() + ". Rescheduling it in " + delay);
                    scheduleNextFilteringJob(executor, handler, delay);
                }
            } else {
                AdobeLogger.log(Level.DEBUG, TAG, "Stopping the filtering job as the application is closed or in background");
            }
        }

        /**
         * Delay in milliseconds until the cache expires: record time + refreshInterval − now.
         * Example: a record 100 s old with a 600 s interval gives 500000 ms. No record, or an
         * expiry already passed, gives 600000 ms.
         */
        private long computeScheduleInterval() {
            long delay = TimeUnit.SECONDS.toMillis(MIN_INTERVAL_TEN_MINUTES);
            long recordTime = sharedPrefs.getLong(TOKEN_LEAK_RECORD_TIME_CACHE_KEY, 0);
            if (recordTime > 0) {
                long currentTime = System.currentTimeMillis();
                delay = recordTime + TimeUnit.SECONDS.toMillis(refreshInterval.get()) - currentTime;
                if (delay < 0) {
                    delay = TimeUnit.SECONDS.toMillis(MIN_INTERVAL_TEN_MINUTES);
                }
            }
            return delay;
        }

        private void scheduleNextFilteringJob(ExecutorService executor, Handler handler, long delay) {
            // Checked at scheduling time because the fetch callback may arrive after a pause or
            // shutdown; the post carries TLP_JOB_TAG so onPause can cancel it.
            if (!lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                    || executor.isShutdown()
                    || tokenFilteringJob == null) {
                AdobeLogger.log(Level.DEBUG, TAG, "Not scheduling the next filtering job as the application is closed or in background");
                return;
            }
            HandlerCompat.postDelayed(handler,
                    () -> executor.execute(tokenFilteringJob),
                    AdobeTokenLeakPreventionSession.TLP_JOB_TAG, delay);
        }
    }

}
