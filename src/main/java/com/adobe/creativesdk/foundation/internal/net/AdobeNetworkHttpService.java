/*
 * The three request methods share one path. addHeaders fills in the defaults the request lacks,
 * AdobeHttpService.INSTANCE starts the call with a listener that drops progress, and the call it
 * returns is wrapped in a task handle for cancelling. Each completion goes through deliver, which
 * chooses success or error by whether AdobeNetworkException.forResponse yields an exception. The
 * default headers are copied once at construction and shared by every request this instance sends.
 */
package com.adobe.creativesdk.foundation.internal.net;

import android.os.Handler;

import com.adobe.creativesdk.foundation.internal.network.AdobeHttpService;
import com.adobe.creativesdk.foundation.internal.network.util.NetworkDownloadProgressListener;
import com.adobe.creativesdk.foundation.internal.network.util.NetworkUploadProgressListener;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * The request/response service of the SDK's sessions. It sends through AdobeHttpService (and so
 * through its interceptors) and hands the result to the completion handler, on the given Handler
 * when there is one, else on the HTTP client's thread: onSuccess for a status below 400, onError
 * with an AdobeNetworkException otherwise.
 */
public class AdobeNetworkHttpService {
    private static final String TAG = AdobeNetworkHttpService.class.getSimpleName();
    /**
     * Shared no-op listeners let the transport report progress every time while this service
     * discards it.
     */
    private static final NetworkDownloadProgressListener NO_DOWNLOAD_PROGRESS = (bytesReceived, contentLength, done, percent) -> { };
    private static final NetworkUploadProgressListener NO_UPLOAD_PROGRESS = (bytesSent, contentLength, percent) -> { };

    private final URL baseURL;
    private final Map<String, String> additionalHeaders = new HashMap<>();

    /**
     * @param baseURL the service's base URL
     * @param applicationName the calling application's name (not kept: AdobeNetworkUtils names the
     *                        application in every request's User-Agent)
     * @param additionalHeaders headers added to every request that does not set them, or null
     */
    public AdobeNetworkHttpService(String baseURL, String applicationName, Map<String, String> additionalHeaders) {
        URL url = null;
        try {
            url = new URL(baseURL);
        } catch (MalformedURLException e) {
            // A malformed base URL is logged, not thrown, so the service is still built and
            // baseURL() returns null.
            AdobeLogger.log(Level.ERROR, TAG, "Invalid base URL " + baseURL, e);
        }
        this.baseURL = url;
        if (additionalHeaders != null) {
            // putAll copies the entries, so later changes to the caller's map do not reach
            // requests.
            this.additionalHeaders.putAll(additionalHeaders);
        }
    }

    public URL baseURL() {
        return baseURL;
    }

    public AdobeNetworkHttpTaskHandle getResponseForDataRequest(AdobeNetworkHttpRequest request, AdobeNetworkRequestPriority priority,
                                                                IAdobeNetworkCompletionHandler handler, Handler handlerToPostOn) {
        // Headers are added to the caller's request object before the call starts; sending the
        // same request again finds them already set.
        addHeaders(request);
        // The priority argument is not passed on; the call AdobeHttpService returns is wrapped so
        // the caller can cancel it.
        return new AdobeNetworkHttpTaskHandle(AdobeHttpService.INSTANCE.makeNetworkRequest(request, NO_DOWNLOAD_PROGRESS,
                response -> deliver(response, handler, handlerToPostOn)));
    }

    public AdobeNetworkHttpTaskHandle getResponseForDownloadRequest(AdobeNetworkHttpRequest request, String destinationPath,
                                                                    AdobeNetworkRequestPriority priority,
                                                                    IAdobeNetworkCompletionHandler handler, Handler handlerToPostOn) {
        addHeaders(request);
        return new AdobeNetworkHttpTaskHandle(AdobeHttpService.INSTANCE.makeDownloadRequest(request, destinationPath, NO_DOWNLOAD_PROGRESS,
                response -> deliver(response, handler, handlerToPostOn)));
    }

    public AdobeNetworkHttpTaskHandle getResponseForUploadRequest(AdobeNetworkHttpRequest request, String sourcePath,
                                                                  AdobeNetworkRequestPriority priority,
                                                                  IAdobeNetworkCompletionHandler handler, Handler handlerToPostOn) {
        addHeaders(request);
        return new AdobeNetworkHttpTaskHandle(AdobeHttpService.INSTANCE.makeUploadRequest(request, sourcePath, NO_UPLOAD_PROGRESS,
                response -> deliver(response, handler, handlerToPostOn)));
    }

    private void addHeaders(AdobeNetworkHttpRequest request) {
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            // Only keys with no value get the default, so a header the caller set wins. With a
            // default Accept of a, a request already carrying Accept b keeps b. The lookup is
            // case-sensitive, so accept and Accept would both be sent.
            if (request.getRequestProperty(header.getKey()) == null) {
                request.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    private static Unit deliver(AdobeNetworkHttpResponse response, IAdobeNetworkCompletionHandler handler, Handler handlerToPostOn) {
        Runnable delivery = () -> {
            // A null from forResponse is the success case; each delivery calls exactly one of
            // onSuccess or onError.
            AdobeNetworkException error = AdobeNetworkException.forResponse(response);
            if (error == null) {
                handler.onSuccess(response);
            } else {
                handler.onError(error);
            }
        };
        if (handlerToPostOn != null) {
            // Posting only queues the work. If the Handler's looper has quit, post returns false
            // and neither callback runs.
            handlerToPostOn.post(delivery);
        } else {
            delivery.run();
        }
        // Returns Unit because the callback passed to AdobeHttpService is a Kotlin function type
        // that returns Unit.
        return Unit.INSTANCE;
    }
}
