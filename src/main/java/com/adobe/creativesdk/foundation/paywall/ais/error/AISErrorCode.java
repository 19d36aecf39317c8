/*
 * Kinds of failure an AIS session reports through AISException.
 */
package com.adobe.creativesdk.foundation.paywall.ais.error;

public enum AISErrorCode {
    NetworkOffline,
    ResponseJSONParsingFailed,
    RequestJSONCreationFailed,
    ErrorFromAISServer,
    PurchaseInfoIsNull
}
