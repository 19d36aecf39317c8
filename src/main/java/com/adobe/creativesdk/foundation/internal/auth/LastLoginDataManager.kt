/*
 * Persists the most recent login's email and provider in a private SharedPreferences file and
 * reads them back. Writes and clears run in a new coroutine on the IO dispatcher and return before
 * the write happens, so a fetch issued right after save may still see the older values. Reads come
 * either as a suspend call or through a callback delivered on the main dispatcher, and both yield
 * UserData with null fields when nothing is stored.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.content.Context
import android.content.SharedPreferences
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder
import com.adobe.creativesdk.foundation.internal.utils.EmailObfuscator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LastLoginDataManager {

    private const val PREFS_LAST_LOGIN = "last_login_prefs"
    private const val KEY_OBFUSCATED_EMAIL = "key_obfuscated_email"
    private const val KEY_PROVIDER = "key_provider"

    private fun getPreferences(): SharedPreferences {
        return AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder()
            .applicationContext.getSharedPreferences(PREFS_LAST_LOGIN, Context.MODE_PRIVATE)
    }

    /**
     * Saves last login user data to SharedPreferences in an asynchronous coroutine
     */
    fun save(email: String?, provider: String?) {
        // Both values are required: if either is null, nothing is written and any earlier pair
        // stays in place.
        if (email == null || provider == null) return
        CoroutineScope(Dispatchers.IO).launch {
            getPreferences().edit().apply {
                putString(KEY_OBFUSCATED_EMAIL, EmailObfuscator.obfuscateEmail(email))
                putString(KEY_PROVIDER, provider)
                apply()
            }
        }
    }

    /**
     * Retrieves last login user data in a suspend function
     */
    suspend fun fetch(): UserData = withContext(Dispatchers.IO) {
        val prefs = getPreferences()
        val email = prefs.getString(KEY_OBFUSCATED_EMAIL, null)
        val provider = prefs.getString(KEY_PROVIDER, null)
        UserData(email, provider)
    }

    /**
     * Retrieves last login user data asynchronously
     */
    fun fetch(callback: UserDataCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            val prefs = getPreferences()
            val email = prefs.getString(KEY_OBFUSCATED_EMAIL, null)
            val provider = prefs.getString(KEY_PROVIDER, null)
            // The preferences are read on IO, and only the callback call switches to Main so the
            // callback can update the UI.
            withContext(Dispatchers.Main) {
                callback.onUserDataLoaded(UserData(email, provider))
            }
        }
    }

    /**
     * Clears last login user data asynchronously
     */
    fun clear(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            getPreferences().edit().apply {
                // Both keys are removed in one editor, so a later fetch sees both fields null
                // together and never one stale field alone.
                remove(KEY_OBFUSCATED_EMAIL)
                remove(KEY_PROVIDER)
                apply()
            }
        }
    }
}
