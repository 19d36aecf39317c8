package com.adobe.creativesdk.foundation.internal.utils;

import java.util.HashMap;

/**
 * Base of the SDK's exceptions: carries a dictionary of details about the error.
 */
public class AdobeCSDKException extends Exception {
    private final HashMap<String, Object> data;

    public AdobeCSDKException(HashMap<String, Object> data) {
        this.data = data;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    /** A readable description of the error; subclasses say what went wrong. */
    public String getDescription() {
        return null;
    }
}
