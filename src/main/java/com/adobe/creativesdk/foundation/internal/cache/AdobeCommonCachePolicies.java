package com.adobe.creativesdk.foundation.internal.cache;

/** How a full AdobeCommonCache makes room. */
public enum AdobeCommonCachePolicies {
    AdobeCommonCacheEvictionLRU
}
