package com.adobe.ultimatesuccess.networking

import android.os.Handler
import android.os.Looper
import com.adobe.ultimatesuccess.utils.Config
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service for each back end; the token given is sent as a Bearer
 * Authorization header on every call.
 */
object NetworkService {
    private fun build(baseUrl: String, token: String?): NetworkRepository {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                if (token != null) {
                    request.header("Authorization", "Bearer $token")
                }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            // Callbacks run on the main thread, as on a device (the view models set LiveData values).
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NetworkRepository::class.java)
    }

    /** Cases, notes, watchers, case actions and attachments. */
    fun getMiloConfig(token: String): NetworkRepository = build(Config.BASE_URL, token)

    /** Product metadata and case creation. */
    fun getProudctSupportMiloConfig(token: String): NetworkRepository = build(Config.BASE_URL, token)

    /** Support entitlements. */
    fun getMilosesConfig(token: String): NetworkRepository = build(Config.BASE_URL, token)

    /** The user's organizations. */
    fun getJilRepositories(token: String): NetworkRepository = build(Config.BASE_URL, token)

    /** The account team feed. */
    fun getAdobeMembersList(token: String): NetworkRepository = build(Config.SNAP_API, token)

    fun getIMSJumpToken(token: String): NetworkRepository = build(Config.BASE_URL, token)

    fun getSubscribeJumpToken(token: String): NetworkRepository = build(Config.BASE_URL, token)

    /** Status events, with the client-credentials token. */
    fun getAdobeProductsStatusList(token: String): NetworkRepository = build(Config.BASE_URL, token)

    /** The client-credentials token call, which carries no user token. */
    fun getValidStatusAccessToken(): NetworkRepository = build(Config.BASE_URL, null)
}
