/*
 * Runs AdobeHttpService's static entry points in two settings. Against the local server it covers
 * sync, async, download and upload calls. Against a MockWebServer, scripted replies check its
 * interceptors, and mock.requestCount shows how many requests really went out. The 401 test
 * changes the shared keychain's AccessToken from inside the dispatcher, and the circuit test
 * builds its own OkHttpClient. JUnit makes a new instance for each test, so each test starts its
 * own mock and shuts it down afterwards.
 */
package com.adobe.creativesdk.foundation.internal.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.awaitValue
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain
import com.adobe.creativesdk.foundation.internal.net.AdobeMultiPartData
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPUT
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse
import com.adobe.creativesdk.foundation.internal.network.interceptors.AdobeCircuitBreakerInterceptor
import com.adobe.creativesdk.foundation.internal.network.util.NetworkDownloadProgressListener
import com.adobe.creativesdk.foundation.internal.network.util.NetworkUploadProgressListener
import java.io.File
import java.net.InetAddress
import java.net.URL
import localserver.LocalServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.GzipSource
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** AdobeHttpService against the local server, and its interceptors' rules against a MockWebServer. */
@RunWith(AndroidJUnit4::class)
class AdobeHttpServiceTest {
    private val mock = MockWebServer().apply { start(InetAddress.getByName("0.0.0.0"), 0) }

    @After
    fun stop() = mock.shutdown()

    /**
     * "GET" and "PUT" map to their methods and any other string maps to POST. A null body leaves
     * the body unset.
     */
    private fun request(url: String, method: String = "GET", body: String? = null) = AdobeNetworkHttpRequest().apply {
        setUrl(URL(url))
        setRequestMethod(if (method == "GET") AdobeNetworkHttpRequestMethodGET else if (method == "PUT") AdobeNetworkHttpRequestMethodPUT else AdobeNetworkHttpRequestMethodPOST)
        body?.let { setBody(it.toByteArray()) }
    }

    @Test
    fun syncAsyncDownloadAndUploadReachTheLocalServer() {
        LocalServer.start()
        val server = AdobeCSDKFoundation.getServerUrl()
        // The download must match this file's text, and the upload sends this file.
        val policy = File(LocalServer.root().toFile(), "stubs/data/tlp-policy.json")

        val sync = AdobeHttpService.makeNetworkRequestSync(request("$server/v3/policy.json"))
        assertEquals(200, sync.statusCode)
        assertTrue(sync.dataString.contains("includeList"))

        var async: AdobeNetworkHttpResponse? = null
        // This form carries guest_allowed=true, which the refused request in the network service
        // test lacks, so the token service answers with an access_token.
        val form = request("$server/ims/check/v6/token", "POST", "guest_allowed=true&client_id=UltimateSuccessAndroid")
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        AdobeHttpService.makeNetworkRequest(form, object : NetworkDownloadProgressListener {
            override fun onProgressUpdate(bytesReceived: Long, contentLength: Long, done: Boolean, percent: Int) {}
        }) { async = it }
        assertTrue(awaitValue { async }.dataString.contains("access_token"))

        // Three parentFile steps climb from root/stubs/data/tlp-policy.json up to root, so the
        // target is root/target/downloads/policy.json. Deleting it first keeps a file from an
        // earlier run from passing the content check.
        val target = File(policy.parentFile.parentFile.parentFile, "target/downloads/policy.json").apply { delete() }
        var finished = false
        var downloaded: AdobeNetworkHttpResponse? = null
        AdobeHttpService.makeDownloadRequest(request("$server/v3/policy.json"), target.path, object : NetworkDownloadProgressListener {
            override fun onProgressUpdate(bytesReceived: Long, contentLength: Long, done: Boolean, percent: Int) { if (done) finished = true }
        }) { downloaded = it }
        assertEquals(200, awaitValue { downloaded }.statusCode)
        assertTrue(finished)
        assertEquals(policy.readText(), target.readText())

        // The start value has contentLength -1, so it can never equal the expected triple. Only a
        // last upload callback reporting the file's full length as both bytesSent and
        // contentLength, at 100 percent, passes.
        var lastProgress = Triple(0L, -1L, 0)
        var uploaded: AdobeNetworkHttpResponse? = null
        AdobeHttpService.makeUploadRequest(request("$server/v3/policy.json", "PUT"), policy.path, object : NetworkUploadProgressListener {
            override fun onProgressUpdate(bytesSent: Long, contentLength: Long, percent: Int) { lastProgress = Triple(bytesSent, contentLength, percent) }
        }) { uploaded = it }
        assertEquals(204, awaitValue { uploaded }.statusCode)
        assertEquals(Triple(policy.length(), policy.length(), 100), lastProgress)
    }

    @Test
    fun serverErrorsAreRetriedBut507IsNot() {
        // Trace: the 503 is retried and the queued ok answers, so that one call costs two
        // requests. The 507 comes back as it is and adds one request, taking the count to 3.
        mock.enqueue(MockResponse().setResponseCode(503))
        mock.enqueue(MockResponse().setBody("ok"))
        assertEquals(200, AdobeHttpService.makeNetworkRequestSync(request("http://127.0.0.4:${mock.port}/retry")).statusCode)
        assertEquals(2, mock.requestCount)
        mock.enqueue(MockResponse().setResponseCode(507))
        assertEquals(507, AdobeHttpService.makeNetworkRequestSync(request("http://127.0.0.4:${mock.port}/full")).statusCode)
        assertEquals(3, mock.requestCount)
    }

    @Test
    fun a401IsRetriedWithTheFreshTokenAndGivesUpAfterThree() {
        val keychain = AdobeAuthKeychain.getSharedKeychain()
        keychain.updateOrAddKey("AccessToken", "token-1")
        var issued = 1
        // The dispatcher accepts /ok only with token-2; otherwise it moves the keychain to the
        // next token and answers 401. For /ok, token-1 gets a 401 and the keychain becomes
        // token-2; the retry carries token-2 and gets 200. For /never, every try fails and
        // advances the token. The count rising from 2 to 5 means three tries before the 401 is
        // returned.
        mock.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse {
                if (request.path!!.startsWith("/ok") && request.getHeader("Authorization") == "Bearer token-2") return MockResponse()
                // The app got a new token meanwhile: the one this request carried is stale.
                keychain.updateOrAddKey("AccessToken", "token-${++issued}")
                return MockResponse().setResponseCode(401)
            }
        }
        assertEquals(200, AdobeHttpService.makeNetworkRequestSync(request("http://127.0.0.1:${mock.port}/ok")).statusCode)
        assertEquals(listOf("Bearer token-1", "Bearer token-2"), (1..2).map { mock.takeRequest().getHeader("Authorization") })

        assertEquals(401, AdobeHttpService.makeNetworkRequestSync(request("http://127.0.0.1:${mock.port}/never")).statusCode)
        assertEquals(5, mock.requestCount)
    }

    @Test
    fun theCircuitOpensPastItsThreshold() {
        // Only the circuit breaker is on this client, so no other interceptor of the service
        // repeats the 500s.
        val client = OkHttpClient.Builder().addInterceptor(AdobeCircuitBreakerInterceptor()).build()
        repeat(6) { mock.enqueue(MockResponse().setResponseCode(500)) }
        // Six 500s are queued and seven calls are made. The first six reach the server. The
        // request count stays at 6, so the interceptor itself answers the seventh call with 450.
        val codes = (1..7).map { client.newCall(Request.Builder().url("http://127.0.0.3:${mock.port}/").build()).execute().use { it.code } }
        assertEquals(List(6) { 500 } + 450, codes)
        assertEquals(6, mock.requestCount)
    }

    @Test
    fun gzippedAndMultipartBodiesArriveIntact() {
        mock.enqueue(MockResponse())
        mock.enqueue(MockResponse())
        val text = "policy ".repeat(100)
        // Overriding shouldCompressRequestBody enables gzip for this one request. The body is 700
        // characters of repeated text, and the recorded body must unzip back to exactly that.
        val gzipped = object : AdobeNetworkHttpRequest() {
            override fun shouldCompressRequestBody() = true
        }.apply {
            setUrl(URL("http://127.0.0.1:${mock.port}/gzip"))
            setRequestMethod(AdobeNetworkHttpRequestMethodPOST)
            setBody(text.toByteArray())
        }
        AdobeHttpService.makeNetworkRequestSync(gzipped)
        val sent = mock.takeRequest()
        assertEquals("gzip", sent.getHeader("Content-Encoding"))
        assertEquals(text, GzipSource(sent.body).buffer().readUtf8())

        var answered: AdobeNetworkHttpResponse? = null
        // The content id cid:part1 must appear as the header Content-ID: <part1>, with the prefix
        // dropped and angle brackets added. The body must end with the part's data, a CRLF and the
        // closing --b0undary-- line. awaitValue below makes sure the request was sent before
        // takeRequest reads it.
        val part = AdobeMultiPartData("form-data", "file", "a.txt", "cid:part1", "text/plain", null, null, "hello".toByteArray())
        AdobeHttpService.makeMultipartNetworkRequest(request("http://127.0.0.1:${mock.port}/parts", "POST"), listOf(part), "b0undary",
            object : NetworkUploadProgressListener {
                override fun onProgressUpdate(bytesSent: Long, contentLength: Long, percent: Int) {}
            }) { answered = it }
        awaitValue { answered }
        val body = mock.takeRequest().body.readUtf8()
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-ID: <part1>"))
        assertTrue(body, body.contains("\r\n\r\nhello\r\n--b0undary--"))
    }
}
