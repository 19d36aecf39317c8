package com.adobe.ultimatesuccess

import android.app.Application
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import androidx.lifecycle.ProcessLifecycleOwner
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.AppLifecycleObserver

/**
 * Loads the settings and registers the app's lifecycle observer when the process starts.
 */
open class UltimateSuccessApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Config.load(this)
        AdobeCSDKFoundation.initializeCSDKFoundation(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(this))
    }
}
