package com.adobe.creativesdk.foundation

/**
 * This interface is used by the asynchronous methods to return a result on success or failures on error.
 */
interface AdobeGenericCallback<R, E> {
    /**
     * Is called when the operation completed successfully
     * @param result the result of the operation
     */
    fun onCompletion(result: R)

    /**
     * Is called when the operation has an error
     * @param error an error indicating why the operation failed
     */
    fun onError(error: E)
}
