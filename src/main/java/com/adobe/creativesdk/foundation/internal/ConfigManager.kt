/*
 * Loads a JSON configuration from the app's assets and keeps it in one process-wide instance.
 * getInstance builds that instance lazily, and construction reads the asset named by
 * AdobeCSDKFoundation.getConfigPath(), or csdk_config.json when that path is null or empty. Any
 * failure is logged and leaves configData null. Each later getConfig call then tries the load
 * again until one succeeds.
 */
package com.adobe.creativesdk.foundation.internal

import android.content.Context
import android.util.Log
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class ConfigManager private constructor(context: Context) {
    private var configData: JsonObject? = null

    init {
        loadConfig(context)
    }

    private fun loadConfig(context: Context) {
        try {
            val assetManager = context.assets
            var configPath = AdobeCSDKFoundation.getConfigPath()
            if (configPath.isNullOrEmpty()) {
                configPath = "csdk_config.json"
            }
            val inputStream = assetManager.open(configPath)
            // use closes the reader, and with it the asset stream, even when parsing throws. A
            // file whose root is not a JSON object throws and lands in the catch.
            InputStreamReader(inputStream, StandardCharsets.UTF_8).use { reader ->
                configData = JsonParser.parseReader(reader).getAsJsonObject()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ConfigManager", "loadConfig failed")
        }
    }

    fun getConfig(context: Context): JsonObject? {
        if (configData == null) {
            loadConfig(context)
        }
        return configData
    }

    companion object {
        @Volatile
        private var instance: ConfigManager? = null

        fun getInstance(context: Context): ConfigManager {
            if (instance == null) {
                synchronized(this) {
                    Log.d("ConfigManager", "getInstance: not init")
                    // The second check under the lock stops two threads that both saw null from
                    // each building an instance. Only the first caller's context is kept.
                    if (instance == null) {
                        instance = ConfigManager(context)
                    }
                }
            }
            return instance!!
        }
    }
}
