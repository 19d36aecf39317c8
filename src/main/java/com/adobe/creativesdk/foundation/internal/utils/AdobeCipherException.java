package com.adobe.creativesdk.foundation.internal.utils;

/**
 * A key or cipher operation of the SDK failed.
 */
public class AdobeCipherException extends Exception {
    public AdobeCipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
