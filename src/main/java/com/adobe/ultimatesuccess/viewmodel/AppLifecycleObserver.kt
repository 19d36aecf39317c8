/*
 * Reports the app's foreground and background transitions to the Adobe Mobile SDK lifecycle. On
 * start it reads the "credentials" shared preferences. When analytics is enabled and an email is
 * stored, it tags the lifecycle start with a user type. On pause and stop it pauses the lifecycle
 * session.
 */
package com.adobe.ultimatesuccess.viewmodel

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.adobe.marketing.mobile.MobileCore
import java.util.HashMap

class AppLifecycleObserver(val context: Context) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        val sharedPref = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        val analyticsData = HashMap<String, String>()
        val enableAnalytics = sharedPref.getBoolean("enableAnalytics", false)
        // When analytics is off or the email is missing or empty, the map stays empty and
        // lifecycleStart gets no context data.
        if (enableAnalytics && sharedPref.getString("email", "") != null && !sharedPref.getString("email", "").contentEquals("")) {
            if (sharedPref.getString("email", null)!!.contains("@adobe.com")) {
                analyticsData["myapp.userType"] = "Adobe User"
            } else {
                analyticsData["myapp.userType"] = "Non Adobe User"
            }
        }
        MobileCore.lifecycleStart(analyticsData)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        val sharedPref = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        val analyticsData = HashMap<String, String>()
        val enableAnalytics = sharedPref.getBoolean("enableAnalytics", false)
        if (enableAnalytics && sharedPref.getString("email", "") != null && !sharedPref.getString("email", "").contentEquals("")) {
            if (sharedPref.getString("email", null)!!.contains("@adobe.com")) {
                analyticsData["myapp.userType"] = "Adobe User"
            } else {
                analyticsData["myapp.userType"] = "Non Adobe User"
            }
        }
        MobileCore.lifecyclePause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // ON_PAUSE comes before ON_STOP, so going to the background pauses the session here first.
        MobileCore.lifecyclePause()
    }
}
