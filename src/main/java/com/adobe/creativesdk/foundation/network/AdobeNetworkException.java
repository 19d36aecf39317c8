package com.adobe.creativesdk.foundation.network;

import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

/**
 * A request that failed: its HTTP status (data key AdobeNetworkHTTPStatus) and, when there was
 * one, the response.
 */
public class AdobeNetworkException extends AdobeCSDKException {
    public static final String HTTP_STATUS_KEY = "AdobeNetworkHTTPStatus";

    public enum AdobeNetworkErrorCode {
        /** The server answered with a status of 400 or more. */
        AdobeNetworkErrorBadRequest,
        /** No answer came: the connection failed or was cancelled. */
        AdobeNetworkErrorNetworkFailure,
        /** A download could not be written: the device is full. */
        AdobeNetworkErrorNoEnoughDeviceStorage,
        /** A download could not be written to its file. */
        AdobeNetworkErrorFileError
    }

    private final AdobeNetworkErrorCode errorCode;

    public AdobeNetworkException(AdobeNetworkErrorCode errorCode, HashMap<String, Object> data) {
        super(data);
        this.errorCode = errorCode;
    }

    /** The error of a finished request, or null when it succeeded (a status below 400, nothing failed). */
    public static AdobeNetworkException forResponse(AdobeNetworkHttpResponse response) {
        AdobeNetworkErrorCode code;
        if (response.getNetworkException() != null) {
            code = AdobeNetworkErrorCode.AdobeNetworkErrorNetworkFailure;
        } else if (response.hasNoStorageSpaceError()) {
            code = AdobeNetworkErrorCode.AdobeNetworkErrorNoEnoughDeviceStorage;
        } else if (response.hasFileError()) {
            code = AdobeNetworkErrorCode.AdobeNetworkErrorFileError;
        } else if (response.getStatusCode() >= 400) {
            code = AdobeNetworkErrorCode.AdobeNetworkErrorBadRequest;
        } else {
            return null;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(HTTP_STATUS_KEY, response.getStatusCode());
        AdobeNetworkException exception = new AdobeNetworkException(code, data);
        exception.setResponse(response);
        return exception;
    }

    public AdobeNetworkErrorCode getErrorCode() {
        return errorCode;
    }

    /** The HTTP status, or null when there is none. */
    public Integer getStatusCode() {
        Object status = getData() == null ? null : getData().get(HTTP_STATUS_KEY);
        return status instanceof Integer ? (Integer) status : null;
    }

    @Override
    public String getDescription() {
        AdobeNetworkHttpResponse response = getResponse();
        Exception cause = response == null ? null : response.getNetworkException();
        return errorCode.name() + " (HTTP " + getStatusCode() + ")" + (cause == null ? "" : ": " + cause.getMessage());
    }

    @Override
    public String getMessage() {
        return getDescription();
    }
}
