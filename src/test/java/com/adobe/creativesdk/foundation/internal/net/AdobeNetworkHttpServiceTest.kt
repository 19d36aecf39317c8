/*
 * Sends two requests through one AdobeNetworkHttpService built from the foundation's server URL
 * and app name, each with a Handler on the main looper. A GET for the policy must succeed and run
 * its callback on the main looper. A token POST without guest_allowed must fail with status 400,
 * the bad-request code and the server's invalid_request body. Both callbacks append to one list,
 * and the test waits until it holds two results.
 */
package com.adobe.creativesdk.foundation.internal.net

import android.os.Handler
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.awaitValue
import com.adobe.creativesdk.foundation.network.AdobeNetworkException
import java.net.URL
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdobeNetworkHttpServiceTest {

    @Test
    fun answersComeOnTheCallersHandlerAndErrorsCarryTheirStatus() {
        LocalServer.start()
        val service = AdobeNetworkHttpService(AdobeCSDKFoundation.getServerUrl(), AdobeCSDKFoundation.getApplicationName(), null)
        val results = mutableListOf<Any>()
        val handler = object : IAdobeNetworkCompletionHandler {
            override fun onSuccess(response: AdobeNetworkHttpResponse) {
                // A failing assertion here throws inside the callback, not in the test method, so
                // no result would be added for the GET.
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                results.add(response)
            }

            override fun onError(exception: AdobeNetworkException) {
                results.add(exception)
            }
        }
        val policy = AdobeNetworkHttpRequest(URL(service.baseURL(), "/v3/policy.json"), AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET, null)
        service.getResponseForDataRequest(policy, AdobeNetworkRequestPriority.NORMAL, handler, Handler(Looper.getMainLooper()))
        // No guest_allowed in the form: the identity service refuses it.
        val refused = AdobeNetworkHttpRequest(URL(service.baseURL(), "/ims/check/v6/token"), AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST, null)
        service.getResponseForDataRequest(refused, AdobeNetworkRequestPriority.NORMAL, handler, Handler(Looper.getMainLooper()))
        awaitValue { results.takeIf { it.size == 2 } }
        // single() fails unless exactly one success and exactly one failure arrived, in either
        // order.
        val response = results.filterIsInstance<AdobeNetworkHttpResponse>().single()
        assertTrue(response.dataString.contains("includeList"))
        val error = results.filterIsInstance<AdobeNetworkException>().single()
        assertEquals(AdobeNetworkException.AdobeNetworkErrorCode.AdobeNetworkErrorBadRequest, error.errorCode)
        assertEquals(400, error.statusCode)
        assertTrue(error.response.dataString.contains("invalid_request"))
    }
}
