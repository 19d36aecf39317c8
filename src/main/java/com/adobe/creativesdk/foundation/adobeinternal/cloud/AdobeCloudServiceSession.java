package com.adobe.creativesdk.foundation.adobeinternal.cloud;

import android.os.Handler;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpService;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the SDK's cloud-service sessions: holds the service's endpoint and the
 * AdobeNetworkHttpService that sends to it, and posts results to the caller's Handler.
 */
public abstract class AdobeCloudServiceSession {
    private static final String TAG = AdobeCloudServiceSession.class.getSimpleName();
    private static final Gson sharedGson = new Gson();

    private AdobeNetworkHttpService service;
    private AdobeInternalNotificationID disconnectionNotifier;
    private long connectionTimerSeconds;

    protected AdobeCloudServiceSession(AdobeCloudEndpoint endpoint) {
        configureEndpoint(endpoint);
    }

    protected AdobeCloudServiceSession(AdobeNetworkHttpService service, String serviceName) {
        this.service = service;
    }

    /**
     * The endpoint of a service for the identity environment in use: the production URL in
     * production, else the pre-production URL or, without one, the stage URL. The host is the one
     * in the SDK's settings (serverUrl); the URL's path is kept. The name and the two URLs after
     * preProductionURL are not used (callers pass null).
     */
    protected static AdobeCloudEndpoint getServiceEndpoint(String serviceName, String productionURL, String stageURL,
                                                           String preProductionURL, String unusedURL1, String unusedURL2,
                                                           AdobeCloudServiceType serviceType) {
        AdobeAuthIMSEnvironment environment = AdobeAuthIdentityManagementService.getSharedInstance().getEnvironment();
        String url = environment == AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS ? productionURL
                : preProductionURL != null ? preProductionURL : stageURL;
        try {
            URL serviceURL = new URL(url);
            return new AdobeCloudEndpoint(serviceType, new URL(AdobeCSDKFoundation.getServerUrl() + serviceURL.getFile()));
        } catch (MalformedURLException e) {
            AdobeLogger.log(Level.ERROR, TAG, "Invalid service URL " + url, e);
            return null;
        }
    }

    public abstract void setUpService();

    public void tearDownService() {
        service = null;
    }

    /** Points the session's service at the endpoint; without one the session has no service. */
    protected void configureEndpoint(AdobeCloudEndpoint endpoint) {
        service = endpoint == null ? null : new AdobeNetworkHttpService(
                endpoint.getServiceURLs().get(endpoint.serviceType.name()).toString(),
                AdobeCSDKFoundation.getApplicationName(), null);
    }

    public AdobeNetworkHttpService getService() {
        return service;
    }

    /**
     * The notification that names this session's service when it is disconnected. Kept with the
     * timer's period below; nothing in the SDK watches the connection or observes the notification.
     */
    protected void setDisconnectionNotifier(AdobeInternalNotificationID notificationID) {
        disconnectionNotifier = notificationID;
    }

    /** How often, in seconds, the connection to the service is checked. */
    protected void setupOngoingConnectionTimer(long seconds, boolean startNow) {
        connectionTimerSeconds = seconds;
    }

    protected static Gson getSharedGson() {
        return sharedGson;
    }

    /** Hands the result to the callback, on the Handler when there is one. */
    protected <T> void postResponseToSuccessBlock(final T response, final IAdobeGenericCompletionCallback<T> callback, Handler handler) {
        if (handler != null) {
            handler.post(() -> callback.onCompletion(response));
        } else {
            callback.onCompletion(response);
        }
    }

    /** Hands the error to the callback, on the Handler when there is one. */
    protected <E> void postResponseToErrorBlock(final E error, final IAdobeGenericErrorCallback<? super E> callback, Handler handler) {
        if (handler != null) {
            handler.post(() -> callback.onError(error));
        } else {
            callback.onError(error);
        }
    }
}
