package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An auth error: its code and, under the key "error_description", what the service or the SDK
 * said about it.
 */
public class AdobeAuthException extends AdobeCSDKException {
    public static final String ERROR_DESCRIPTION = "error_description";
    private final AdobeAuthErrorCode errorCode;

    public AdobeAuthException(AdobeAuthErrorCode errorCode) {
        this(errorCode, null);
    }

    public AdobeAuthException(AdobeAuthErrorCode errorCode, Map<String, ?> data) {
        super(data == null ? null : new HashMap<String, Object>(data));
        this.errorCode = errorCode;
    }

    /** Carries another SDK error (for example a pay wall error) as an auth error. */
    public AdobeAuthException(AdobeCSDKException cause) {
        this(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR,
                Collections.singletonMap(ERROR_DESCRIPTION, cause.getDescription()));
        initCause(cause);
    }

    public AdobeAuthErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getDescription() {
        Object description = getData() == null ? null : getData().get(ERROR_DESCRIPTION);
        return description == null ? null : description.toString();
    }

    /** The description when there is one, otherwise the error code's name. */
    @Override
    public String getMessage() {
        String description = getDescription();
        return description != null ? description : errorCode.name();
    }
}
