package com.adobe.creativesdk.foundation.auth;

/**
 * Why a sign-in or another auth operation failed.
 */
public enum AdobeAuthErrorCode {
    ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR,
    ADOBE_AUTH_ERROR_CODE_USER_CANCELLED,
    ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR,
    ADOBE_AUTH_ERROR_CODE_WEB_VIEW,
    ADOBE_AUTH_ERROR_CODE_USER_CREDENTIALS_REQUIRED
}
