/*
 * Drives GuestTokenManager, a singleton, against the local server's identity service and checks
 * what its callback reports: the token, whether the guest is new, and error codes. ask turns the
 * callback into a blocking call that returns an Answer. The @Before step clears the manager's two
 * static fields, so each test begins with an uninitialized manager. Two tests point serverUrl in
 * the shared config at a throwaway server or a closed port, and put it back in finally.
 */
package com.adobe.creativesdk.foundation.internal.auth.guestToken

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.awaitValue
import com.adobe.creativesdk.foundation.internal.ConfigManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment
import com.adobe.creativesdk.foundation.network.AdobeNetworkException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Guest tokens from the local server's identity service, kept in EncryptedSharedPreferences. */
@RunWith(AndroidJUnit4::class)
class GuestTokenManagerTest {
    /**
     * onMain's default is evaluated when an Answer is built, and ask builds it inside the
     * callback, so it records whether that callback ran on the main looper's thread. An error
     * Answer carries a null token and isNewGuest false.
     */
    private class Answer(val token: String?, val isNewGuest: Boolean, val error: GuestUserException?,
                         val onMain: Boolean = Looper.getMainLooper().isCurrentThread)

    private val production = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS

    @Before
    fun newRunOfTheApp() {
        LocalServer.start()
        // The manager is a singleton: each test starts it afresh, as a new run of the app would.
        for (name in listOf("encryptedSharedPreferences", "networkService")) {
            // Field.set with a null receiver works only on static fields. Clearing both makes the
            // manager build its preferences and network service again. If either field is renamed,
            // getDeclaredField throws NoSuchFieldException and every test stops here.
            GuestTokenManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Turns the callback API into a blocking call. Whichever of onSuccess or onError runs stores
     * an Answer, and the AtomicReference makes that write visible to the reading thread.
     * awaitValue gets a lambda that stays null until then.
     */
    private fun ask(forceRefresh: Boolean = false): Answer {
        val answer = AtomicReference<Answer>()
        GuestTokenManager.getAccessToken(forceRefresh, object : GuestAccessTokenCallback {
            override fun onSuccess(accessToken: String?, isNewGuestUser: Boolean) = answer.set(Answer(accessToken, isNewGuestUser, null))
            override fun onError(exception: GuestUserException?) = answer.set(Answer(null, false, exception))
        })
        return awaitValue { answer.get() }
    }

    @Test
    fun aGuestGetsATokenThatIsKeptRefreshedOnDemandAndForgottenWhenRemoved() {
        // One guest's life, in order: the first ask creates the guest and answers on the main
        // thread, and a second ask returns the same token. A forced refresh then returns a
        // different token for the same guest, and after removeExistingGuestUser the next ask
        // starts a new guest. Reordering these steps changes what each assertion proves.
        GuestTokenManager.initialize(production, mutableSetOf("AdobeID", "openid"))
        val first = ask()
        assertTrue(first.isNewGuest)
        assertTrue(first.onMain)
        val cached = ask()
        assertEquals(first.token, cached.token)
        assertFalse(cached.isNewGuest)
        // The gds cookie names the same guest to the server: a new token, not a new guest.
        val refreshed = ask(forceRefresh = true)
        assertNotEquals(first.token, refreshed.token)
        assertFalse(refreshed.isNewGuest)
        GuestTokenManager.removeExistingGuestUser()
        val afterRemoval = ask()
        assertNotEquals(refreshed.token, afterRemoval.token)
        assertTrue(afterRemoval.isNewGuest)
    }

    @Test
    fun anExpiredTokenIsFetchedAgain() {
        GuestTokenManager.initialize(production, mutableSetOf("AdobeID"))
        val first = ask()
        // Reads the manager's own preferences by reflection so the stored expiry can be edited
        // directly. The cast needs a non-null value, which the first ask has created by then.
        val kept = GuestTokenManager::class.java.getDeclaredField("encryptedSharedPreferences")
            .apply { isAccessible = true }.get(null) as SharedPreferences
        // Stores a time one millisecond before now under expires_in, so the value is read as an
        // absolute time in epoch milliseconds. commit writes synchronously, before the next ask
        // reads it, and that ask must fetch a new token for the same guest.
        kept.edit().putLong("expires_in", System.currentTimeMillis() - 1).commit()
        val next = ask()
        assertNotEquals(first.token, next.token)
        assertFalse(next.isNewGuest)
    }

    @Test
    fun aTokenSentWithoutTheGdsCookieKeepsTheSavedGuest() {
        GuestTokenManager.initialize(production, mutableSetOf("AdobeID"))
        val first = ask()
        // A token service that answers without the cookie
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bare.createContext("/") { exchange ->
            val body = """{"access_token":"gt-bare","expires_in":3600000}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        bare.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val config = ConfigManager.getInstance(context).getConfig(context)!!
        // serverUrl lives in the config shared by the whole app. The old element is saved here and
        // put back with add in finally, because get returns an element, not a string. Later
        // requests in this test and later tests then reach the local server again.
        val serverUrl = config.get("serverUrl")
        config.addProperty("serverUrl", "http://127.0.0.1:${bare.address.port}")
        try {
            // The forced refresh makes the manager ask the throwaway server. Its gt-bare token is
            // delivered unchanged, and the guest is not reported as new.
            val bareAnswer = ask(forceRefresh = true)
            assertEquals("gt-bare", bareAnswer.token)
            assertFalse(bareAnswer.isNewGuest)
        } finally {
            config.add("serverUrl", serverUrl)
            bare.stop(0)
        }
        // The identity service still knows the guest by the saved cookie.
        val next = ask(forceRefresh = true)
        assertNotEquals(first.token, next.token)
        assertFalse(next.isNewGuest)
    }

    @Test
    fun beforeInitializeTheCallerIsToldSo() {
        // The @Before reset leaves the manager uninitialized, so this test needs no setup of its
        // own.
        assertEquals(GuestUserErrorCode.GUEST_USER_NOT_INITIALIZED, ask().error!!.errorCode)
    }

    @Test
    fun aRefusalAndAnUnreachableServerReachTheCallerWithTheirCodes() {
        // The local identity service rejects this scope with HTTP 400. The caller gets
        // NETWORK_ERROR, with the status both in networkResponseErrorCode and in the description
        // text.
        GuestTokenManager.initialize(production, mutableSetOf("no_such_scope"))
        val refused = ask().error!!
        assertEquals(GuestUserErrorCode.NETWORK_ERROR, refused.errorCode)
        assertEquals(400, refused.networkResponseErrorCode)
        assertTrue(refused.getDescription(), refused.getDescription().contains("HTTP 400"))

        val context = ApplicationProvider.getApplicationContext<Context>()
        val config = ConfigManager.getInstance(context).getConfig(context)!!
        val serverUrl = config.get("serverUrl")
        // Binding port 0 gets a free port, and use closes the socket at once, so nothing listens
        // there and the connection fails. That failure arrives as NETWORK_ERROR whose cause is an
        // AdobeNetworkException with the network-failure code.
        val closedPort = ServerSocket(0).use { it.localPort }
        config.addProperty("serverUrl", "http://127.0.0.1:$closedPort")
        try {
            val unreachable = ask().error!!
            assertEquals(GuestUserErrorCode.NETWORK_ERROR, unreachable.errorCode)
            assertEquals(AdobeNetworkException.AdobeNetworkErrorCode.AdobeNetworkErrorNetworkFailure,
                (unreachable.cause as AdobeNetworkException).errorCode)
        } finally {
            config.add("serverUrl", serverUrl)
        }
    }
}
