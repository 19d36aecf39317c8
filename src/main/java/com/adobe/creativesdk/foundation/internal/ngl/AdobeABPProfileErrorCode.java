package com.adobe.creativesdk.foundation.internal.ngl;

/**
 * Enum Type of errors used to identify errors related to ABP
 */
public enum AdobeABPProfileErrorCode {
    // Service error codes
    GATEWAY_TIMEOUT,
    SERVICE_UNAVAILABLE,
    INTERNAL_SERVER_ERROR,
    BAD_REQUEST,
    TOO_MANY_REQUESTS,

    // Client error codes
    RESPONSE_JSON_PARSING_FAILED,
    /**
     * Also used when the network service could not be set up, not only when the device is offline.
     */
    NETWORK_OFFLINE,
    USER_NOT_AUTHENTICATED,

    // Other errors
    UNKNOWN_ERROR;
}
