/*
 * A single constant, so every caller passes the same priority.
 */
package com.adobe.creativesdk.foundation.internal.net;

public enum AdobeNetworkRequestPriority {
    NORMAL
}
