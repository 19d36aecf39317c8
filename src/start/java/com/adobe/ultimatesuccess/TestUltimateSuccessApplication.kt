/*
 * The host's part of the app's start under Robolectric (the tests and the start). Android runs
 * the libraries' start-up providers before Application.onCreate, and WorkManager's initializes
 * WorkManager; Robolectric runs no content provider, so this does that step, once per JVM as in
 * one process, then the app's own onCreate. Robolectric uses this class in place of
 * UltimateSuccessApplication because of its name (Test + the application's class name).
 */
package com.adobe.ultimatesuccess

import androidx.work.Configuration
import androidx.work.WorkManager

class TestUltimateSuccessApplication : UltimateSuccessApplication() {
    override fun onCreate() {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, Configuration.Builder().build())
        }
        super.onCreate()
    }
}
