package com.adobe.creativesdk.foundation.internal.analytics

/**
 * Data class to pass in the Analytics onImsEvent() method of LoginAnalyticsEventListener
 * @param pageName: String
 * @param eventName: String
 */
data class ImsAnalyticsData(
    val pageName: String,
    val eventName: String?
)
