package com.adobe.creativesdk.foundation.paywall.appstore.errors;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

/**
 * An error reported by an app store or by the SDK's handling of it.
 */
public class AppStoreException extends AdobeCSDKException {
    private final AppStoreError errorCode;
    private final String description;

    public AppStoreException(AppStoreError errorCode, String description) {
        super(null);
        this.errorCode = errorCode;
        this.description = description;
    }

    public AppStoreError getErrorCode() {
        return errorCode;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
