package com.adobe.creativesdk.foundation.internal.ngl;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.util.HashMap;

/**
 * Error of the Next Generation Licensing session and manager.
 */
public class AdobeNextGenerationLicensingException extends AdobeCSDKException {
    private final AdobeNextGenerationLicensingErrorCode errorCode;
    private final String description;

    public AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode errorCode, String description) {
        super(null);
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * An error the licensing server answered, or a request that failed on the way. A 503 means
     * the service is temporarily unavailable; any other answer is an error from the server.
     */
    public AdobeNextGenerationLicensingException(AdobeNetworkException e, String description, HashMap<String, Object> data) {
        super(data);
        this.description = description;
        if (e.getResponse() != null) {
            setResponse(e.getResponse());
        }
        Integer status = e.getStatusCode();
        this.errorCode = status != null && status == 503
                ? AdobeNextGenerationLicensingErrorCode.NGLServiceTemporarilyUnavailable
                : AdobeNextGenerationLicensingErrorCode.ErrorFromNGLServer;
    }

    public AdobeNextGenerationLicensingErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
