/*
 * The host's part of the app's start under Robolectric (the tests and the start). Android runs
 * the libraries' start-up provider before Application.onCreate, and it runs each initializer that
 * the merged manifest lists in its meta-data (WorkManager's, the process lifecycle's, ...);
 * Robolectric runs no content provider, so this starts that provider, once per JVM as in one
 * process, then the app's own onCreate. Robolectric uses this class in place of
 * UltimateSuccessApplication because of its name (Test + the application's class name).
 */
package com.adobe.ultimatesuccess

import androidx.startup.InitializationProvider
import androidx.work.WorkManager

class TestUltimateSuccessApplication : UltimateSuccessApplication() {
    override fun onCreate() {
        if (!WorkManager.isInitialized()) {
            InitializationProvider().attachInfo(this, null)
        }
        super.onCreate()
    }
}
