package com.adobe.creativesdk.foundation;

/**
 * Receives the result of an asynchronous operation that succeeded.
 */
public interface IAdobeGenericCompletionCallback<T> {
    void onCompletion(T result);
}
