/*
 * Keeps the code and the description in its own fields; it passes null to the base class, so the
 * base holds no data map. getMessage joins them as the code's name, a colon and the description,
 * and a null description appears as "null".
 */
package com.adobe.creativesdk.foundation.adobeinternal.tokenleak.error;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

public class AdobeTokenLeakPreventionException extends AdobeCSDKException {
    private final AdobeTokenLeakPreventionErrorCode errorCode;
    private final String description;

    public AdobeTokenLeakPreventionException(AdobeTokenLeakPreventionErrorCode errorCode, String description) {
        // There is no data map, so getDescription is overridden to return the field instead.
        super(null);
        this.errorCode = errorCode;
        this.description = description;
    }

    public AdobeTokenLeakPreventionErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getMessage() {
        return errorCode.name() + ": " + description;
    }
}
