package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

import java.util.List;

/**
 * Callback when retrieving providers
 */
public interface IAdobeGetProvidersCallback {
    /**
     * Called when the request completed successfully
     *
     * @param providers The list of retrieved providers
     */
    void onSuccess(List<String> providers);


    /**
     * Called when the request did not complete successfully
     *
     * @param error Details about the error
     */
    void onFailure(AdobeAuthException error);
    
    /**
     * Reports an invalid client id with no error details, unlike onFailure.
     */
    void onInvalidClientId();
    
    /**
     * Reports an invalid device id, also with no details.
     */
    void onInvalidDeviceId();
}
