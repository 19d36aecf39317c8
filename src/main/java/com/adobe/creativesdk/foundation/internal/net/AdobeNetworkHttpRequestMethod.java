/*
 * Five HTTP verbs a request can carry; AdobeNetworkHttpRequest defaults to GET.
 */
package com.adobe.creativesdk.foundation.internal.net;

public enum AdobeNetworkHttpRequestMethod {
    AdobeNetworkHttpRequestMethodGET,
    AdobeNetworkHttpRequestMethodPOST,
    AdobeNetworkHttpRequestMethodPUT,
    AdobeNetworkHttpRequestMethodDELETE,
    AdobeNetworkHttpRequestMethodHEAD
}
