package com.adobe.creativesdk.foundation.internal.utils;

import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;

import java.util.HashMap;

/**
 * Base of the SDK's exceptions: carries a dictionary of details about the error.
 */
public class AdobeCSDKException extends Exception {
    private final HashMap<String, Object> data;
    private AdobeNetworkHttpResponse response;

    public AdobeCSDKException(HashMap<String, Object> data) {
        this.data = data;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    /** The response of the request that failed, if any. */
    public AdobeNetworkHttpResponse getResponse() {
        return response;
    }

    public void setResponse(AdobeNetworkHttpResponse response) {
        this.response = response;
    }

    /** A readable description of the error; subclasses say what went wrong. */
    public String getDescription() {
        return null;
    }
}
