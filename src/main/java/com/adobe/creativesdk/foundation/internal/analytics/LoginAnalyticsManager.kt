package com.adobe.creativesdk.foundation.internal.analytics

object LoginAnalyticsManager {
    /**
     * A set: registering the same listener twice still delivers each event once, in registration
     * order. Listeners stay referenced until removed.
     */
    private val listeners = mutableSetOf<LoginAnalyticsEventListener>()

    fun addListener(listener: LoginAnalyticsEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: LoginAnalyticsEventListener) {
        listeners.remove(listener)
    }

    /**
     * function to notify susi events
     * @param result: ImsAnalyticsData
     */
    fun notifySusiEvents(result: ImsAnalyticsData) {
        listeners.forEach { it.onImsEvent(result) }
    }

    /**
     * notify csdk sdk events
     * @param result: CSDKAnalyticsData
     */
    fun notifyCSDKEvents(result: CSDKAnalyticsData) {
        listeners.forEach { it.onCSDKEvent(result) }
    }

    /**
     * notify csdk errors
     * @param result: AnalyticsErrorData
     */
    fun notifyError(result: AnalyticsErrorData) {
        listeners.forEach { it.onLoginError(result) }
    }
}
