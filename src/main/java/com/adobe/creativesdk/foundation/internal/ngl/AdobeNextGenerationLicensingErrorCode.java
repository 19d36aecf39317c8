package com.adobe.creativesdk.foundation.internal.ngl;

/**
 * Enum Type of errors used to identify errors related to NextGenerationLicensing Session
 */
public enum AdobeNextGenerationLicensingErrorCode {
    // Client error codes
    AdobeNGLErrorRequiredDataMissing(1),
    AdobeNGLErrorUnexpectedResponse(2),
    RequestJSONCreationFailed(3),
    ResponseJSONParsingFailed(4),
    ErrorFromNGLServer(5),
    NetworkOffline(6),
    URLEncodingError(7),

    // Service error codes
    NGLServiceTemporarilyUnavailable(8),
    UnknownError(9),
    UserNotAuthenticated(10);


    /**
     * The numeric codes run from 1 to 10 in declaration order. getValue returns these, not
     * ordinal(), which starts at 0.
     */
    private int val;

    AdobeNextGenerationLicensingErrorCode(int val) {
        this.val = val;
    }

    public int getValue() {
        return val;
    }
}
