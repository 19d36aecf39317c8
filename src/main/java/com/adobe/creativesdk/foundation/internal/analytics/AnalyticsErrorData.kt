package com.adobe.creativesdk.foundation.internal.analytics

/**
 * Data class to pass in the Analytics onLoginError() method of LoginAnalyticsEventListener
 * @param pageName : String
 * @param eventName : String
 * @param errorCode : Int
 * @param errorDescription : String
 */
data class AnalyticsErrorData(
    val pageName: String,
    val eventName: String?,
    val errorCode: Int,
    val errorDescription: String?
)
