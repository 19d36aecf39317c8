package com.adobe.creativesdk.foundation.paywall.ais.error;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.util.HashMap;

/**
 * Error of the app-store integration service (AIS) session.
 */
public class AISException extends AdobeCSDKException {
    private final AISErrorCode errorCode;
    private final String description;

    public AISException(AISErrorCode errorCode, String description, HashMap<String, Object> data) {
        super(data);
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * An error the server answered, or a request that failed on the way; the response, if any, is
     * kept.
     */
    public AISException(AdobeNetworkException e, String description) {
        super(e.getData());
        this.errorCode = AISErrorCode.ErrorFromAISServer;
        this.description = description;
        if (e.getResponse() != null) {
            setResponse(e.getResponse());
        }
    }

    public AISErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
