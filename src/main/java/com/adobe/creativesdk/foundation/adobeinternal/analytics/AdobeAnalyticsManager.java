package com.adobe.creativesdk.foundation.adobeinternal.analytics;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsDataPrivacyReporter;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the SDK's analytics events to the events endpoint of the analytics service (at the SDK's
 * server address), but only while reporting is enabled; it starts disabled, like the app's own
 * opt-in.
 */
public class AdobeAnalyticsManager {
    private static final String TAG = AdobeAnalyticsManager.class.getSimpleName();
    private static final String EVENTS_PATH = "/ets/events";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final AdobeAnalyticsManager instance = new AdobeAnalyticsManager();

    private final OkHttpClient client = new OkHttpClient();
    private volatile boolean reportingEnabled = false;

    public static AdobeAnalyticsManager getInstance() {
        return instance;
    }

    /** Turns reporting on, then reports the opt-in. */
    public void enableAnalyticsReporting() {
        reportingEnabled = true;
        AdobeAnalyticsDataPrivacyReporter.reportUserPreference(true);
    }

    /** Reports the opt-out while reporting is still on, then turns it off. */
    public void disableAnalyticsReporting() {
        AdobeAnalyticsDataPrivacyReporter.reportUserPreference(false);
        reportingEnabled = false;
    }

    /** Sends one event's properties on the analytics executor; dropped while reporting is off. */
    public void trackEvent(Map<String, Object> eventData) {
        if (!reportingEnabled) {
            return;
        }
        final String body = new JSONObject(new HashMap<>(eventData)).toString();
        AdobeCSDKFoundation.getAnalyticsExecutorService().execute(() -> {
            Request request = new Request.Builder()
                    .url(AdobeCSDKFoundation.getServerUrl() + EVENTS_PATH)
                    .post(RequestBody.create(body, JSON))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    AdobeLogger.log(Level.WARN, TAG, "Event not accepted: " + response.code());
                }
            } catch (IOException e) {
                AdobeLogger.log(Level.ERROR, TAG, "Event not sent", e);
            }
        });
    }
}
