package com.adobe.creativesdk.foundation.paywall.errors;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

/**
 * Error of a pay wall flow. When it stands for an error of the app store, AIS or NGL, the error
 * code of that source is kept with it.
 */
public class PayWallException extends AdobeCSDKException {
    private final PayWallError error;
    private final Enum<?> errorCode;
    private final String description;

    public PayWallException(PayWallError error, String description, HashMap<String, Object> data) {
        this(error, null, description, data);
    }

    public PayWallException(PayWallError error, Enum<?> errorCode, String description, HashMap<String, Object> data) {
        super(data);
        this.error = error;
        this.errorCode = errorCode;
        this.description = description;
    }

    public PayWallException(PayWallError error, Enum<?> errorCode, String description, HashMap<String, Object> data, Exception cause) {
        this(error, errorCode, description, data);
        initCause(cause);
    }

    public PayWallError getError() {
        return error;
    }

    /** The code of the app store, AIS or NGL error behind this one, or null. */
    public Enum<?> getErrorCode() {
        return errorCode;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
