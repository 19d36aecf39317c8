package com.adobe.creativesdk.foundation.internal.net;

import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

/**
 * onSuccess gets every response with a status below 400 (2xx and 304); onError gets the rest and
 * transport failures, with the response inside the exception.
 */
public interface IAdobeNetworkCompletionHandler {
    void onSuccess(AdobeNetworkHttpResponse response);

    void onError(AdobeNetworkException exception);
}
