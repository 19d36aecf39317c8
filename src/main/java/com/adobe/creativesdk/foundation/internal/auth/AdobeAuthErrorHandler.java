/*
 * Turns failed identity-service pages into AdobeAuthException values. isIMSUrl tells whether a URL
 * belongs to the service and isServerClientError whether a status is an error.
 * getImsThrottlingError builds a throttling exception from the answer's headers alone.
 * reloadRequestToObtainServerResponse fetches a page again and hands its answer to the observer on
 * the main thread, and getAuthExceptionFrom can then turn that answer's body into an exception.
 * The static form of getAuthExceptionFrom also reads the token and profile errors of
 * AdobeAuthIdentityManagementService.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the errors of the identity service's pages: which URLs are the service's, which statuses
 * are errors, the throttling answer, and the error the service gives when a failed page is
 * fetched again.
 */
public class AdobeAuthErrorHandler {
    /**
     * The field is static, so every handler instance's refetches share this one client and its
     * connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** Told the answer of a refetched page, on the main thread. */
    public interface RequestReloadObserver {
        void onRequestReloaded(AdobeNetworkHttpResponse response);
    }

    public boolean isIMSUrl(String url) {
        // This is a plain prefix test against the server URL plus /ims, so any path under it
        // counts. A null url gives false instead of an exception.
        return url != null && url.startsWith(AdobeAuthIdentityManagementService.getSharedInstance().getIMSBaseUrl());
    }

    public boolean isServerClientError(int statusCode) {
        // Covers the 4xx and 5xx ranges: 404 and 503 give true, while 302 and 600 give false.
        return statusCode >= 400 && statusCode < 600;
    }

    /** The error of a 429 answer, with the wait its Retry-After header asks for. */
    public AdobeAuthException getImsThrottlingError(WebResourceResponse response) {
        Map<String, String> headers = response.getResponseHeaders();
        // The header text is inserted as given, for example "Too many sign-in requests. Try again
        // in 30 seconds.". When the header or the header map is missing, only the first sentence
        // remains.
        String retryAfter = headers == null ? null : headers.get("Retry-After");
        String description = "Too many sign-in requests." + (retryAfter != null ? " Try again in " + retryAfter + " seconds." : "");
        return new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR,
                Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, description));
    }

    /** Fetches the page again to read the service's error answer. */
    public void reloadRequestToObtainServerResponse(final Uri url, final int statusCode, final RequestReloadObserver observer) {
        // OkHttp runs both callbacks on its own threads, so each outcome is posted through this
        // main-looper handler before the observer sees it.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url.toString()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AdobeLogger.log(Level.ERROR, "Authentication", "Refetch of " + url + " failed", e);
                AdobeNetworkHttpResponse response = new AdobeNetworkHttpResponse();
                // A transport failure brings no new answer, so the caller's original status is
                // kept next to the exception.
                response.setStatusCode(statusCode);
                response.setNetworkException(e);
                mainHandler.post(() -> observer.onRequestReloaded(response));
            }

            @Override
            public void onResponse(Call call, Response okResponse) throws IOException {
                AdobeNetworkHttpResponse response = new AdobeNetworkHttpResponse();
                // try-with-resources closes the answer once its body has been read. If the read
                // fails, the status and whatever else was already set are kept, and the exception
                // is added.
                try (Response answer = okResponse) {
                    response.setStatusCode(answer.code());
                    response.setURL(new URL(url.toString()));
                    response.setHeaders(answer.headers().toMultimap());
                    // The whole body is buffered, so getDataString can read it later on the main
                    // thread.
                    response.setData(ByteBuffer.wrap(answer.body().bytes()));
                } catch (IOException e) {
                    AdobeLogger.log(Level.ERROR, "Authentication", "Refetch of " + url + " failed", e);
                    response.setNetworkException(e);
                }
                // The post happens whether or not the read succeeded, so a read error still
                // reaches the observer, with its network exception set.
                mainHandler.post(() -> observer.onRequestReloaded(response));
            }
        });
    }

    /** The service's error answer ({error, error_description}) as an exception. */
    public AdobeAuthException getAuthExceptionFrom(AdobeNetworkHttpResponse response) {
        return getAuthExceptionFrom(response.getStatusCode(), response.getDataString());
    }

    /**
     * The description falls back in steps: the ERROR_DESCRIPTION field, else the "error" field,
     * else "HTTP <status>". For example, status 400 with body {"error":"invalid_grant"} gives
     * "invalid_grant", and a non-JSON body gives "HTTP 400". The code is UNKNOWN_ERROR whatever
     * the status.
     */
    static AdobeAuthException getAuthExceptionFrom(int statusCode, String body) {
        String description = "HTTP " + statusCode;
        if (body != null) {
            try {
                JSONObject json = new JSONObject(body);
                description = json.optString(AdobeAuthException.ERROR_DESCRIPTION, json.optString("error", description));
            } catch (JSONException e) {
                // not a JSON error answer: the status says it
            }
        }
        return new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR,
                Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, description));
    }
}
