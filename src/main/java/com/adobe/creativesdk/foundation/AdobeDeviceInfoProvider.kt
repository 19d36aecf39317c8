package com.adobe.creativesdk.foundation

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.adobe.creativesdk.foundation.internal.utils.Util
import java.security.NoSuchAlgorithmException

/**
 * Helper class for retrieving device information.
 */
object AdobeDeviceInfoProvider {
    private const val HASHING_ALG = "SHA-256"
    private const val DEVICE_ID_KEY = "DeviceId"
    private const val DEFAULT_VALUE = "000000"

    /**
     * Returns a unique ID to identify the current device.
     * The ID is calculated by 'sha-256' hashing the ANDROID_ID of the device
     * @param context Application context
     * @return Unique device ID for the current device.
     */
    fun getUniqueDeviceID(context: Context): String? {
        val sharedPreferences =
            context.applicationContext.getSharedPreferences(
                "Foundation",
                Context.MODE_PRIVATE
            )
        var deviceID = sharedPreferences.getString(DEVICE_ID_KEY, null)
        // A stored ID is reused as is; a blank stored value counts as missing and is recomputed.
        if (deviceID == null || deviceID.isBlank()) {
            val androidDeviceID = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // Without an ANDROID_ID the default is returned and nothing is stored, so later calls
            // try again.
            if (androidDeviceID == null || androidDeviceID.isBlank()) {
                return DEFAULT_VALUE
            }

            try {
                deviceID = Util.getHashOf(androidDeviceID, HASHING_ALG)
            } catch (e: NoSuchAlgorithmException) {
                return DEFAULT_VALUE
            }

            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString(DEVICE_ID_KEY, deviceID)
            // apply() writes asynchronously, so later calls reuse this hash without this call
            // blocking.
            editor.apply()
        }
        return deviceID
    }
}
