package com.adobe.creativesdk.foundation.internal.net;

import okhttp3.Call;

/**
 * The handle of a request in flight; cancelling it ends the request with an error response.
 */
public class AdobeNetworkHttpTaskHandle {
    private final Call call;

    AdobeNetworkHttpTaskHandle(Call call) {
        this.call = call;
    }

    public void cancel() {
        call.cancel();
    }
}
