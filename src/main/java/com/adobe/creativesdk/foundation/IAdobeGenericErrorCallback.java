package com.adobe.creativesdk.foundation;

/**
 * Receives the error of an asynchronous operation that failed.
 */
public interface IAdobeGenericErrorCallback<E> {
    void onError(E error);
}
