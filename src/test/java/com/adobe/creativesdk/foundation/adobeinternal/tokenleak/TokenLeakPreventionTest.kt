/*
 * Tests the token-leak policy session against the local server. loadedSession starts the server,
 * builds a session over an HTTP service aimed at the server URL, and blocks in fetch until the
 * success callback publishes the domain list. The record time kept in shared preferences decides
 * whether a fetch goes back to the network, so expireCache forces a refetch. putPolicy swaps the
 * policy the server hands out, which lets a test serve a broken policy and then restore the real
 * one.
 */
package com.adobe.creativesdk.foundation.adobeinternal.tokenleak

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.awaitValue
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.dao.AdobeFilteredDomains
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.error.AdobeTokenLeakPreventionErrorCode
import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.error.AdobeTokenLeakPreventionException
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpService
import com.adobe.creativesdk.foundation.internal.network.AdobeHttpService
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors
import localserver.LocalServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Token-leak prevention: the policy from the local server and what the interceptors do with it. */
@RunWith(AndroidJUnit4::class)
class TokenLeakPreventionTest {
    /**
     * This is the preferences file that holds the policy record time. The tests read and overwrite
     * its "csdkapi_policy_record_time" key directly.
     */
    private val cache = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("com.adobe.cc.csdkapi.policy", Context.MODE_PRIVATE)
    /**
     * It is a getter, so the server URL is read at each use rather than once when the test
     * instance is built.
     */
    private val server get() = AdobeCSDKFoundation.getServerUrl()
    /**
     * fetch clears this before every request, so a wait cannot be satisfied by a list left over
     * from an earlier fetch.
     */
    private var domains: AdobeFilteredDomains? = null
    /**
     * Nothing clears this, so a test should read it only after a fetch it expects to fail.
     */
    private var error: AdobeTokenLeakPreventionException? = null

    /** A session as the SDK makes one (it becomes the shared one), with the policy fetched. */
    private fun loadedSession(): AdobeTokenLeakPreventionSession {
        LocalServer.start()
        val session = AdobeTokenLeakPreventionSession(AdobeNetworkHttpService(server, "test", null))
        fetch(session)
        return session
    }

    /**
     * Only the success callback sets domains. On a failed fetch the value stays null and the
     * failure is left in error.
     */
    private fun fetch(session: AdobeTokenLeakPreventionSession): AdobeFilteredDomains? {
        domains = null
        session.fetchIncludedDomains({ domains = it }, { error = it })
        return awaitValue { domains }
    }

    /** Makes the kept policy older than its refresh interval. */
    private fun expireCache() = cache.edit().putLong("csdkapi_policy_record_time", 1).commit()

    /**
     * Sends a PUT with the given text to the server's policy path through the SDK's own HTTP
     * service. Later fetches of the policy get that text back.
     */
    private fun putPolicy(text: String) = AdobeHttpService.makeNetworkRequestSync(AdobeNetworkHttpRequest().apply {
        setUrl(URL("$server/v3/policy.json"))
        setRequestMethod(AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPUT)
        setBody(text.toByteArray())
    })

    @Test
    fun theSessionTheSdkStartedLoadsThePolicyWhileTheAppIsInFront() {
        LocalServer.start()
        val session = AdobeTokenLeakPreventionSession.getSharedSession()
        // Gives the session a single background thread for the filtering work and a handler on the
        // main looper.
        session.setTestFilteringJob(Executors.newSingleThreadExecutor(), Handler(Looper.getMainLooper()))
        val app = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        // The session watches a hand-made lifecycle. Moving it to RESUMED stands in for the app
        // coming to the front, and that is what starts the load here.
        session.setAndObserveOnTestLifeCycleOwner(app)
        app.registry.currentState = Lifecycle.State.RESUMED
        awaitValue { session.filteredDomains }
        // The server's own host and the listed identity host get the token. localhost on port 8765
        // and an unlisted host do not.
        assertTrue(session.shouldAppendToken(URL("$server/cases")))
        assertTrue(session.shouldAppendToken(URL("https://adobeid-na1.services.adobe.com/ims")))
        assertFalse(session.shouldAppendToken(URL("http://localhost:8765/cases")))
        assertFalse(session.shouldAppendToken(URL("https://example.org/")))
    }

    @Test
    fun theTokenGoesToAnAllowedHostAndNotToAnExcludedOrUnlistedOne() {
        loadedSession()
        // Puts an access token in the shared keychain, so the request path has a token it could
        // attach.
        AdobeAuthKeychain.getSharedKeychain().updateOrAddKey("AccessToken", "user-token")
        val mock = MockWebServer().apply { start(InetAddress.getByName("0.0.0.0"), 0) }
        try {
            val sent = listOf("127.0.0.1", "localhost", "127.0.0.2").map { host ->
                mock.enqueue(MockResponse())
                AdobeHttpService.makeNetworkRequestSync(AdobeNetworkHttpRequest().apply { setUrl(URL("http://$host:${mock.port}/")) })
                mock.takeRequest().getHeader("Authorization")
            }
            // Only the first host receives the header. Both others arrive with no Authorization at
            // all.
            assertEquals(listOf("Bearer user-token", null, null), sent)
        } finally {
            mock.shutdown()
        }
    }

    @Test
    fun anExpiredPolicyIsAskedForWithIfModifiedSinceAndKeptOn304() {
        val session = loadedSession()
        val loaded = session.filteredDomains
        expireCache()
        // Getting the very same instance back shows the refetch kept the loaded list instead of
        // parsing a new one. The record time is still written again, so it is now above 1.
        assertSame(loaded, fetch(session))
        assertTrue(cache.getLong("csdkapi_policy_record_time", 0) > 1)
    }

    @Test
    fun aPolicyThatFailsToParseKeepsTheLoadedOne() {
        val session = loadedSession()
        val loaded = session.filteredDomains
        // Serves a policy that is not valid JSON.
        putPolicy("{not json")
        try {
            expireCache()
            fetch(session)
            assertEquals(AdobeTokenLeakPreventionErrorCode.INVALID_JSON, error!!.errorCode)
            // The parse error is reported through the error callback, the earlier list stays in
            // place, and localhost is still excluded by it.
            assertSame(loaded, session.filteredDomains)
            assertFalse(session.shouldAppendToken(URL("http://localhost:8765/")))
        } finally {
            // Puts the stub policy file back on the server, so later tests get the real policy.
            putPolicy(File(LocalServer.root().toFile(), "stubs/data/tlp-policy.json").readText())
        }
    }
}
