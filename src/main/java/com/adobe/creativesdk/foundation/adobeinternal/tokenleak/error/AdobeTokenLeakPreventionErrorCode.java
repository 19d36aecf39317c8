/*
 * Why fetching or applying the token-leak policy failed; the exception's message starts with the
 * constant's name.
 */
package com.adobe.creativesdk.foundation.adobeinternal.tokenleak.error;

public enum AdobeTokenLeakPreventionErrorCode {
    INVALID_ENDPOINT,
    NO_CLOUD_SPECIFIED,
    REQUEST_FAILED_BY_SERVER,
    SERVICE_NOT_RESPONDING,
    EMPTY_RESPONSE,
    INVALID_JSON,
    ERROR_PARSING_JSON,
    EMPTY_DOMAIN_LIST,
    ERROR_COMPILING_PATTERN,
    APPLICATION_CONTEXT_MISSING
}
