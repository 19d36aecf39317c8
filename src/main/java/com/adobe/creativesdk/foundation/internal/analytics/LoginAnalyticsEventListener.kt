package com.adobe.creativesdk.foundation.internal.analytics

/**
 * LoginAnalyticsManager calls these on the notifying thread, once per registered listener per
 * event.
 */
interface LoginAnalyticsEventListener {
    /**
     * Method To pass SUSI events
     * @param result :ImsAnalyticsData
     */
    fun onImsEvent(result: ImsAnalyticsData)

    /**
     * Method To pass SDK events
     * @param result :CSDKAnalyticsData
     */
    fun onCSDKEvent(result: CSDKAnalyticsData)

    /**
     * Method To pass CSDK errors
     * @param result :AnalyticsErrorData
     */
    fun onLoginError(result: AnalyticsErrorData)
}
