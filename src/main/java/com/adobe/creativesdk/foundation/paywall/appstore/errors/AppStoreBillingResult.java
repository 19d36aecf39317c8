package com.adobe.creativesdk.foundation.paywall.appstore.errors;

/**
 * A store's answer to a request: its response code (0 is OK) and debug message.
 */
public class AppStoreBillingResult {
    private final int responseCode;
    private final String debugMessage;

    public AppStoreBillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
