/*
 * Carries an ABP profile failure as an exception tagged with an AdobeABPProfileErrorCode. One
 * constructor takes the code and description as given, for failures found before or after a
 * request. The other wraps an AdobeNetworkException, copies its HTTP response if there is one, and
 * works out the code from that response's status.
 */
package com.adobe.creativesdk.foundation.internal.ngl;

import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.util.HashMap;

public class AdobeABPProfileException extends AdobeCSDKException {

    private final AdobeABPProfileErrorCode errorCode;
    private final AdobeNetworkException networkException;
    private final  String description;

    /**
     * Used for client-side failures, so no network exception or response is attached and
     * getNetworkException returns null.
     */
    AdobeABPProfileException(AdobeABPProfileErrorCode errorCode, String description) {
        super(null);
        this.networkException = null;
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Constructor
     *
     * Constructor for AdobeABPProfileException instance
     *
     * @param e AdobeNetworkException which needs to be converted into exception for ABP profile
     * @param description description of the error
     * @param data dictionary of any additional information to be sent along with the error object
     */
    AdobeABPProfileException(AdobeNetworkException e, String description, HashMap<String, Object> data)
    {
        super(data);
        // e must be non-null, because it is dereferenced on the next line.
        this.networkException = e;
        // A network failure may have no response at all; in that case none is set and the code
        // falls back to UNKNOWN_ERROR.
        if (networkException.getResponse() != null) {
            setResponse(networkException.getResponse());
        }
        this.description = description;
        this.errorCode = getErrorCodeFromNetworkException(networkException);
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Method to get error code
     *
     * @return errorCode errorCode associated with this error object
     */
    public AdobeABPProfileErrorCode getErrorCode() {
        return this.errorCode;
    }

        private AdobeABPProfileErrorCode getErrorCodeFromNetworkException(AdobeNetworkException e) {
            AdobeNetworkHttpResponse response = e.getResponse();
            AdobeABPProfileErrorCode errorCode = AdobeABPProfileErrorCode.UNKNOWN_ERROR;

            if (response != null)
            {
                // Only five statuses are mapped: for example, 429 becomes TOO_MANY_REQUESTS, while
                // 401 or 404 falls through and stays UNKNOWN_ERROR.
                switch (response.getStatusCode()) {
                    case 504:
                        errorCode = AdobeABPProfileErrorCode.GATEWAY_TIMEOUT;
                        break;
                    case 503:
                        errorCode = AdobeABPProfileErrorCode.SERVICE_UNAVAILABLE;
                        break;
                    case 400:
                        errorCode = AdobeABPProfileErrorCode.BAD_REQUEST;
                        break;
                    case 429:
                        errorCode = AdobeABPProfileErrorCode.TOO_MANY_REQUESTS;
                        break;
                    case 500:
                        errorCode = AdobeABPProfileErrorCode.INTERNAL_SERVER_ERROR;
                        break;
                }
            }

            return errorCode;
        }


    /**
     * Null when the exception was built with an explicit error code.
     */
    public AdobeNetworkException getNetworkException() {
        return networkException;
    }
}
