package com.adobe.creativesdk.foundation.internal.analytics

/**
 * Data class to pass in the Analytics onCSDKEvent() method of LoginAnalyticsEventListener
 * @param pageName: String
 * @param eventName: String
 */
data class CSDKAnalyticsData(
    val pageName: String,
    val eventName: String?
)
