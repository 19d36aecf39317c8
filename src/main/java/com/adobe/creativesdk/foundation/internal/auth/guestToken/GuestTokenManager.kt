/*
 * Obtains and caches an access token for a guest user from the identity service. initialize must
 * run first: it builds the network service for the configured host and opens an encrypted
 * preferences store. The public calls report GUEST_USER_NOT_INITIALIZED while that store is
 * missing. getAccessToken returns the stored token while it is unexpired; otherwise
 * fetchNewAccessToken posts a form request, sending any saved, unexpired guest device token as the
 * gds cookie, and handleResponse stores the new token and any changed gds cookie. The shared
 * isNewGuest flag carries that change from handleResponse back to getAccessToken, which reports it
 * and then resets it.
 */
package com.adobe.creativesdk.foundation.internal.auth.guestToken

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsEventParams
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpService
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkRequestPriority
import com.adobe.creativesdk.foundation.internal.net.IAdobeNetworkCompletionHandler
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import com.adobe.creativesdk.foundation.network.AdobeNetworkException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GuestTokenManager {
    private lateinit var encryptedSharedPreferences: SharedPreferences
    private lateinit var networkService: AdobeNetworkHttpService
    private lateinit var environment: AdobeAuthIMSEnvironment
    /**
     * Requested scopes, sent comma-joined as the scope form field; an empty set omits the field.
     */
    private var scopes: MutableSet<String> = mutableSetOf()
    /**
     * Set to true by handleResponse when a different gds cookie is stored, and reset by
     * getAccessToken after it is read.
     */
    internal var isNewGuest = false

    fun initialize(
        environment: AdobeAuthIMSEnvironment,
        scopes: MutableSet<String>
    ) {
        // Repeat calls return here, so the environment and scopes from later calls are ignored. If
        // opening the encrypted store failed, the store stays uninitialized, so a later call runs
        // setup again.
        if (::encryptedSharedPreferences.isInitialized && ::networkService.isInitialized) return
        val context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().applicationContext

        this.environment = environment
        this.scopes = scopes
        networkService = AdobeNetworkHttpService(
            getImsHostUrl(environment),
            AdobeCSDKFoundation.getApplicationName(),
            null
        )
        // On failure the error is logged and tracked, not thrown, and encryptedSharedPreferences
        // stays uninitialized. getAccessToken then reports not initialized, and
        // removeExistingGuestUser throws.
        try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                "guest_token_encrypted_prefs",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            AdobeLogger.log(
                Level.ERROR, "AuthIMS", "Error in initializing encryptedSharedPreferences - ${e.message}"
            )
            trackGuestUserError(
                GuestUserErrorCode.GUEST_USER_NOT_INITIALIZED.toString(),
                "Error in initializing encryptedSharedPreferences "
            )
        }
    }

    /**
     * The identity service's host is the one in the SDK's settings (serverUrl), in every
     * environment.
     */
    private fun getImsHostUrl(environment: AdobeAuthIMSEnvironment): String {
        return AdobeCSDKFoundation.getServerUrl()
    }

    /**
     * Reads the lateinit environment, so it needs initialize to have run.
     */
    private fun getBaseUrl() = URL("${getImsHostUrl(environment)}/ims/check/v6/token")

    /*
    * fun getAccessToken
    * If the saved access token is present and not expired (and no refresh is forced), returns it with isNewGuest = false
    * Otherwise fetches a new access token; isNewGuest is true when the server hands out a guest device token
    * different from the saved one
    * */
    fun getAccessToken(
        forceRefresh: Boolean = false,
        callback: GuestAccessTokenCallback
    ): Job {
        if (!::encryptedSharedPreferences.isInitialized) {
            callback.onError(
                GuestUserException(
                    GuestUserErrorCode.GUEST_USER_NOT_INITIALIZED,
                    HashMap(),
                    Exception("GuestTokenManager has not been initialized")
                )
            )
            // The error was already delivered on the caller's thread; the returned Job is new and
            // not tied to any work.
            return Job()
        }
        return CoroutineScope(Dispatchers.IO).launch {
            val existingAccessToken = encryptedSharedPreferences.getString("access_token", null)
            // This key holds an absolute expiry time in milliseconds, not a duration. The default
            // 0 makes a missing entry count as expired.
            val existingExpiryTime = encryptedSharedPreferences.getLong("expires_in", 0L)
            val currentTime = System.currentTimeMillis()

            // If current access token is present and not expired, return it
            if (existingAccessToken != null && currentTime < existingExpiryTime && !forceRefresh) {
                withContext(Dispatchers.Main) {
                    callback.onSuccess(existingAccessToken, false)
                }
                return@launch
            }

            try {
                // if existing token is expired, call api to get new token
                encryptedSharedPreferences.edit {
                    remove("access_token")
                    remove("expires_in")
                }
                val newToken = fetchNewAccessToken()
                // Copied before the reset below, because the launched callback runs after
                // isNewGuest is already false.
                val newGuest = isNewGuest
                // Called back on Main, as on the cached path. It is launched apart, so an exception
                // in the callback is not taken for a failed fetch.
                launch(Dispatchers.Main) { callback.onSuccess(newToken, newGuest) }
                isNewGuest = false
            } catch (e: Exception) { // if any error occurs in calling api to fetch new access token
                // Every failure is reported with code NETWORK_ERROR and wraps the original
                // exception. That includes network errors, a null or empty response, and JSON
                // without access_token or expires_in.
                withContext(Dispatchers.Main) {
                    callback.onError(
                        GuestUserException(
                            GuestUserErrorCode.NETWORK_ERROR,
                            HashMap(),
                            e
                        )
                    )
                }
            }
        }
    }

    internal suspend fun fetchNewAccessToken(): String {
        val gds = getSavedGds()
        val requestParams = createRequestParams()
        // Bridges the callback-based network call to suspension: it resumes with the response, or
        // fails with the network exception. A null result fails with IllegalArgumentException.
        val response = suspendCancellableCoroutine<AdobeNetworkHttpResponse> { cont ->
            fetchResponse(
                tokenURL = getBaseUrl(),
                gds = gds,
                params = requestParams,
                handler = object : IAdobeNetworkCompletionHandler {
                    override fun onSuccess(result: AdobeNetworkHttpResponse?) {
                        result?.let { response ->
                            if (cont.isActive) cont.resumeWith(Result.success(response))
                        } ?: run {
                            if (cont.isActive) cont.resumeWith(Result.failure(IllegalArgumentException("Response is null")))
                        }
                    }

                    override fun onError(adobeNetworkException: AdobeNetworkException?) {
                        cont.resumeWith(
                            Result.failure(
                                adobeNetworkException
                                    ?: Exception("Unknown error occurred")
                            )
                        )
                    }
                })
            cont.invokeOnCancellation { }
        }
        // Passes the gds that was actually sent, so handleResponse can tell whether the server
        // issued a different one.
        return handleResponse(response, gds)
    }

    // check if Gds is present and valid, if not, return an empty string
    private fun getSavedGds(): String {
        val gds = encryptedSharedPreferences.getString("guest_device_token", null) ?: ""
        val gdsExpiry = encryptedSharedPreferences.getLong("guest_device_expire_time", 0L)
        // An empty result means no Cookie header is sent, so the server treats the caller as
        // having no saved guest.
        return if (gds.isEmpty() || gdsExpiry <= System.currentTimeMillis())
            ""
        else
            gds
    }

    private fun createRequestParams(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        params["guest_allowed"] = "true"
        // For example, scopes {openid, profile} give scope=openid,profile.
        if (scopes.isNotEmpty()) params["scope"] = scopes.joinToString(separator = ",")
        params["client_id"] = "${AdobeCSDKFoundation.getClientId()}"
        return params
    }

    // returns access token
    private fun handleResponse(response: AdobeNetworkHttpResponse, existingGds: String): String {
        if (response.getDataString().isNullOrEmpty()) {
            throw GuestUserException(
                GuestUserErrorCode.UNKNOWN_GUEST_USER_ERROR,
                HashMap(),
                Exception("Wrong response from server")
            )
        }
        val responseJson = JSONObject(response.getDataString())
        val accessToken = responseJson.getString("access_token")
        val expiresIn = responseJson.getLong("expires_in")
        // expiresIn is added unchanged to the current milliseconds. With expires_in 86400000, the
        // stored value is now + 86400000, which getAccessToken compares with the clock.
        val expiryTime = System.currentTimeMillis() //get current time in milliseconds
            .plus(expiresIn) // add expiresIn to get the expiry time of access token
        // A response without this header gives an empty list, so newGds is null and the saved
        // guest is kept.
        val cookieList = response.headers["set-cookie"] ?: emptyList()

        // get the cookies and their expiry time
        val (newGds, gdsExpiresInMs) = extractGdsCookieAndMaxAge(cookieList)

        // add gdsExpiresInMs to current time to get gds expiry time
        val gdsExpiryTime = System.currentTimeMillis().plus(gdsExpiresInMs)

        // save the access token and its expiry time to encrypted shared preferences
        encryptedSharedPreferences.edit {
            putString("access_token", accessToken)
            putLong("expires_in", expiryTime)
        }

        // if the server sent a gds different from the existing one, store it with its expiry time;
        // a response without the cookie keeps the saved guest
        if (newGds != null && existingGds != newGds) {
            isNewGuest = true
            encryptedSharedPreferences.edit {
                putString("guest_device_token", newGds)
                putLong("guest_device_expire_time", gdsExpiryTime)
            }
        }
        return accessToken
    }

    @Throws(GuestUserException::class)
    fun removeExistingGuestUser() {
        if (!::encryptedSharedPreferences.isInitialized) {
            throw GuestUserException(
                GuestUserErrorCode.GUEST_USER_NOT_INITIALIZED,
                HashMap(),
                Exception("GuestTokenManager has not been initialized")
            )
        }
        // Removes the token, the gds and both expiry times, so the next getAccessToken fetches
        // without a cookie.
        encryptedSharedPreferences.edit { clear() }
    }

    // extract gds and maxage from cookies
    private fun extractGdsCookieAndMaxAge(cookies: List<String>): Pair<String?, Long> {
        var gds: String? = null
        var maxAge: Long = 0L
        // Only cookies starting with gds= count. When several match, the last one wins, and a
        // later cookie without Max-Age keeps the earlier maxAge.
        cookies.forEach { cookie ->
            if (cookie.startsWith("gds=")) {
                gds = cookie.substringAfter("gds=")
                    .substringBefore(";")
                val maxAgeStr = cookie.substringAfter("Max-Age=", "")
                    .substringBefore(";")
                if (maxAgeStr.isNotEmpty())
                    // Seconds become milliseconds: Max-Age=3600 gives 3600000. A non-numeric value
                    // throws NumberFormatException, which reaches getAccessToken's catch.
                    maxAge = maxAgeStr.toLong() * 1000
            }
        }
        return Pair(gds, maxAge)
    }

    private fun fetchResponse(
        tokenURL: URL,
        gds: String,
        params: Map<String, String>,
        handler: IAdobeNetworkCompletionHandler
    ) {
        val adobeNetworkHttpRequest = AdobeNetworkHttpRequest(
            tokenURL,
            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST, params
        )

        if (params.isNotEmpty()) {
            val queryString = StringBuilder()
            // Parameters travel as a form body, not as a query string.
            adobeNetworkHttpRequest.queryParams = null
            try {
                for ((key, value) in params) {
                    queryString.append(key).append("=").append(value).append("&")
                }
                // Drops the trailing ampersand, giving, for example,
                // guest_allowed=true&client_id=X. params always holds guest_allowed and client_id,
                // so the builder is never empty here.
                queryString.deleteCharAt(queryString.length - 1)
                val queryStr = queryString.toString()
                adobeNetworkHttpRequest.body = queryStr.toByteArray(charset("UTF-8"))
            } catch (e: Exception) {
                // The request is still sent after this failure, without a body.
                AdobeLogger.log(Level.ERROR, "AuthIMS", "Error in forming request body - ${e.message}")
                trackGuestUserError(
                    GuestUserErrorCode.BAD_REQUEST.toString(),
                    "Error in forming request body"
                )
            }
        }
        adobeNetworkHttpRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        adobeNetworkHttpRequest.setRequestProperty("Referer", AdobeCSDKFoundation.getRedirectURI())
        adobeNetworkHttpRequest.setRequestProperty("Origin", AdobeCSDKFoundation.getRedirectURI())
        // The Cookie header is only added when getSavedGds found a saved, unexpired gds.
        if (gds.isNotEmpty())
            adobeNetworkHttpRequest.setRequestProperty("Cookie", "gds=$gds")
        adobeNetworkHttpRequest.shouldAddClientId = true
        networkService.getResponseForDataRequest(
            adobeNetworkHttpRequest,
            AdobeNetworkRequestPriority.NORMAL,
            handler,
            null
        )
    }

    private fun trackGuestUserError(errorCode: String, errorDesc: String) {
        // The analytics event is built and sent on the analytics executor, so the caller does not
        // wait for it.
        AdobeCSDKFoundation.getAnalyticsExecutorService().execute {
            AdobeAnalyticsETSAuthEvent(AdobeAnalyticsEventParams.Type.ADOBE_EVENT_TYPE_GUEST_TOKEN_ERROR.value).apply {
                trackError(errorCode, errorDesc)
                endAndTrackEvent()
            }
        }
    }
}
