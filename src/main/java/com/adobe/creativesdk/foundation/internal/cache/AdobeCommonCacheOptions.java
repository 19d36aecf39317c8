package com.adobe.creativesdk.foundation.internal.cache;

/** Where AdobeCommonCache keeps or looks for an item. */
public enum AdobeCommonCacheOptions {
    AdobeCommonCacheKeepInMemoryCache,
    AdobeCommonCacheKeepOnDiskCache
}
