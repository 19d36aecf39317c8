package com.adobe.creativesdk.foundation.internal.cache;

/** Thrown by AdobeCommonCache.configureCache for settings it cannot use. */
public class AdobeInvalidCacheSettingsException extends Exception {
    public AdobeInvalidCacheSettingsException(String message) {
        super(message);
    }
}
