/*
 * Runs AdobeNetworkHttpRequest objects through OkHttp and turns the results into
 * AdobeNetworkHttpResponse objects. Each request method first passes the request through
 * injectAdditionalFields, which changes the caller's object in place. It then builds an OkHttp
 * Request and derives a per-call client from one shared, lazily built client, adding a timeout,
 * optional gzip and, for non-upload calls, a download-progress interceptor. The call either runs
 * blocking or is enqueued. Responses are mapped by copying status, URL, headers, the whole body
 * and any multipart parts, while IOExceptions become error responses through buildErrorResponse.
 */
package com.adobe.creativesdk.foundation.internal.network

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation
import com.adobe.creativesdk.foundation.internal.net.AdobeMultiPartData
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequest
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestMethod
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse
import com.adobe.creativesdk.foundation.internal.network.interceptors.AdobeAuthInterceptor
import com.adobe.creativesdk.foundation.internal.network.interceptors.AdobeCircuitBreakerInterceptor
import com.adobe.creativesdk.foundation.internal.network.interceptors.AdobeIMSAuthenticator
import com.adobe.creativesdk.foundation.internal.network.interceptors.AdobeRetryInterceptor
import com.adobe.creativesdk.foundation.internal.network.interceptors.GzipRequestInterceptor
import com.adobe.creativesdk.foundation.internal.network.util.NetworkDownloadProgressListener
import com.adobe.creativesdk.foundation.internal.network.util.NetworkUploadProgressListener
import com.adobe.creativesdk.foundation.internal.network.util.ProgressAwareRequestBody
import com.adobe.creativesdk.foundation.internal.network.util.ProgressAwareResponseBody
import com.adobe.creativesdk.foundation.internal.utils.AdobeNetworkFileUtils
import com.adobe.creativesdk.foundation.internal.utils.AdobeNetworkUtils
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import com.adobe.creativesdk.foundation.network.AdobeNetworkException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.EMPTY_REQUEST
import okio.buffer
import okio.sink

internal object AdobeHttpService {
    private val tag = this.javaClass.simpleName

    /**
     * Built once on first use. Every client derived from it with newBuilder keeps the IMS
     * authenticator, which OkHttp consults on 401 challenges, and the auth, retry and
     * circuit-breaker application interceptors, in that order. Derived clients also share this
     * client's dispatcher and connection pool, which is what lets cancelQueuedRequests reach calls
     * started by any method here.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .authenticator(AdobeIMSAuthenticator())
                .addInterceptor(AdobeAuthInterceptor())
                .addInterceptor(AdobeRetryInterceptor())
                .addInterceptor(AdobeCircuitBreakerInterceptor())
                .build()
    }

    /**
     *  Used for executing a blocking request
     */
    fun makeNetworkRequestSync(request: AdobeNetworkHttpRequest): AdobeNetworkHttpResponse {
        // buildHttpRequest reads bodyStream to the end, so the request's stream is consumed by
        // this call and cannot be sent again.
        val httpRequest = buildHttpRequest(injectAdditionalFields(request))
        try {
            // A new derived client is built for every call, so the timeout and gzip choices apply
            // only to this request and never leak into the shared client.
            okHttpClient.newBuilder()
                    .enableTimeoutForRequest(request.requestTimeout)
                    .compressRequestIfEnabled(request.shouldCompressRequestBody())
                    .build()
                    .newCall(httpRequest).execute().use { response ->
                        val adobeResponse = AdobeNetworkHttpResponse()
                        adobeResponse.setStatusCode(response.code)
                        adobeResponse.setURL(response.request.url.toUrl())
                        adobeResponse.setHeaders(response.headers.toMultimap())
                        // fetchData reads through a peeked source, which leaves the body
                        // unconsumed. fetchMultipartReaderOrNull can therefore still parse the
                        // same bytes, and the response carries both the raw data and the parts.
                        response.body?.use { responseBody ->
                            adobeResponse.setData(responseBody.fetchData())
                            adobeResponse.setMultipartBody(responseBody.fetchMultipartReaderOrNull())
                        }
                        // Returning from inside use still closes the response before the value
                        // reaches the caller.
                        return adobeResponse
                    }
        } catch (ioException: IOException) {
            AdobeLogger.log(Level.ERROR, tag, ioException.message)
            return httpRequest.buildErrorResponse(ioException)
        } catch (illegalStateException: IllegalStateException) {
            AdobeLogger.log(Level.ERROR, tag, illegalStateException.message)
            return httpRequest.buildErrorResponse(illegalStateException)
        }

    }

    /**
     *  Used for executing a non-blocking request
     */
    fun makeNetworkRequest(request: AdobeNetworkHttpRequest, listener : NetworkDownloadProgressListener, callback: (AdobeNetworkHttpResponse) -> Unit): Call {
        val httpRequest = buildHttpRequest(injectAdditionalFields(request))
        // The progress interceptor wraps the network response body, so the listener is notified as
        // fetchData pulls the body in on the callback thread.
        val call = okHttpClient.newBuilder()
                .makeDownloadProgressAware(listener)
                .enableTimeoutForRequest(request.requestTimeout)
                .compressRequestIfEnabled(request.shouldCompressRequestBody())
                .build()
                .newCall(httpRequest)

        // Both callbacks run on an OkHttp dispatcher thread, not the caller's thread. The returned
        // Call lets the caller cancel, and a cancelled call ends in onFailure with a 404 error
        // response.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AdobeLogger.log(Level.ERROR, tag, e.message)
                callback.invoke(httpRequest.buildErrorResponse(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val adobeResponse = AdobeNetworkHttpResponse()
                    adobeResponse.setStatusCode(response.code)
                    adobeResponse.setURL(response.request.url.toUrl())
                    adobeResponse.setHeaders(response.headers.toMultimap())
                    response.body?.use { responseBody ->
                        adobeResponse.setData(responseBody.fetchData())
                        adobeResponse.setMultipartBody(responseBody.fetchMultipartReaderOrNull())
                    }
                    callback.invoke(adobeResponse)
                }
            }
        })
        return call
    }

    /**
     * Used for executing a download request
     */
    fun makeDownloadRequest(request: AdobeNetworkHttpRequest,
                            destinationPath: String,
                            listener : NetworkDownloadProgressListener,
                            callback: (AdobeNetworkHttpResponse) -> Unit): Call {

        val httpRequest = buildHttpRequest(injectAdditionalFields(request))
        val call = okHttpClient.newBuilder()
                .makeDownloadProgressAware(listener)
                .enableTimeoutForRequest(request.requestTimeout)
                .compressRequestIfEnabled(request.shouldCompressRequestBody())
                .build()
                .newCall(httpRequest)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AdobeLogger.log(Level.ERROR, tag, e.message)
                callback.invoke(httpRequest.buildErrorResponse(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val adobeResponse = AdobeNetworkHttpResponse()
                    adobeResponse.setStatusCode(response.code)
                    adobeResponse.setURL(response.request.url.toUrl())
                    adobeResponse.setHeaders(response.headers.toMultimap())
                    try {
                        // Only an exact 200 streams to the file. A non-2xx code stores the error
                        // body as data instead. Another 2xx code such as 206 matches neither
                        // branch, so nothing is written and bytesReceived stays unset.
                        if (response.code == HttpURLConnection.HTTP_OK) {
                            // Using the source closes the body once the copy ends, and a missing
                            // body leaves source null, so no bytes are written.
                            response.body?.source().use { source ->
                                // Make sure the destination file exists before writing to it
                                val destFile = File(destinationPath)
                                // The file is created first so the sink can open it. File.sink
                                // then truncates any existing content, so the download replaces
                                // the old file instead of appending.
                                if (!destFile.exists()) {
                                    AdobeNetworkFileUtils.touch(destinationPath)
                                }
                                destFile.sink().buffer().use { bufferedSink ->
                                    val bytesReceived = source?.let { bufferedSink.writeAll(it) }
                                    adobeResponse.setBytesReceived(bytesReceived?.toInt() ?: 0)
                                }
                            }
                        } else if (!response.isSuccessful) {
                            response.body?.use { responseBody ->
                                adobeResponse.setData(responseBody.fetchData())
                            }
                        }
                    } catch (e: IOException) {
                        // Running out of disk is recognised only by this text in the exception
                        // message. Only in that case is the partial file deleted. Any other
                        // IOException leaves whatever was written and just sets the file-error
                        // flag.
                        if (e.message?.contains("No space left on device") == true) {
                            // Cleaning up partial downloaded assets
                            val destFile = File(destinationPath)
                            if (destFile.exists()) {
                                destFile.delete()
                            }
                            adobeResponse.setNoStorageSpaceError(true)
                            AdobeLogger.log(Level.ERROR, tag, "No space left on device", e)
                        } else {
                            adobeResponse.setHasFileError(true)
                        }
                    }
                    // The callback runs exactly once per response here, whether the file copy
                    // succeeded or failed.
                    callback.invoke(adobeResponse)
                }
            }
        })
        return call
    }

    /**
     * Used for executing an upload request
     */
    fun makeUploadRequest(request: AdobeNetworkHttpRequest,
                          sourceFilePath: String,
                          listener: NetworkUploadProgressListener,
                          callback: (AdobeNetworkHttpResponse) -> Unit) : Call {
        //Add additional params
        val file = File(sourceFilePath)
        // asRequestBody is given no media type and reads the file lazily while the body is
        // written, so its length is the file's length when this body is created.
        return makeUploadRequest(injectAdditionalFields(request), file.asRequestBody(), listener, callback)
    }

    /**
     * Used for executing an upload request
     */
    fun makeUploadRequest(request: AdobeNetworkHttpRequest,
                          inputStream: InputStream,
                          listener: NetworkUploadProgressListener,
                          callback: (AdobeNetworkHttpResponse) -> Unit) : Call {
        // The whole stream is read into memory before anything is sent, and it is not closed here.
        val byteArray = inputStream.readBytes()
        val requestBody = byteArray.toRequestBody()
        return makeUploadRequest(injectAdditionalFields(request), requestBody, listener, callback)
    }

    /**
     * Used for executing an upload request which is a PUT, a DELETE or otherwise a POST call
     */
    private fun makeUploadRequest(request: AdobeNetworkHttpRequest,
                          requestBodyToUpload: RequestBody,
                          listener: NetworkUploadProgressListener,
                          callback: (AdobeNetworkHttpResponse) -> Unit) : Call {

        // The size is taken before wrapping and later reported as bytesSent. For a 10-byte array
        // it is 10, whatever actually went over the wire.
        val size = requestBodyToUpload.contentLength()
        // An unparseable URL makes the !! throw NullPointerException on the caller's thread,
        // before any call is created.
        val httpUrl = request.url.toHttpUrlOrNull()!!
        val urlBuilder = httpUrl.newBuilder()
        // addQueryParameter appends, so a key already present in the URL ends up there twice.
        request.queryParams?.forEach {
            urlBuilder.addQueryParameter(it.key, it.value)
        }
        val progressAwareRequestBody = ProgressAwareRequestBody(requestBodyToUpload, listener)
        var requestBuilder = Request.Builder()
                .url(urlBuilder.build())
                .headers(request.requestProperties.toHeaders())
        // Only DELETE and PUT keep their method. GET, HEAD and anything else are sent as POST with
        // the body.
        val httpRequest = when(request.requestMethod) {
            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodDELETE -> requestBuilder.delete(progressAwareRequestBody).build()
            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPUT -> requestBuilder.put(progressAwareRequestBody).build()
            else -> requestBuilder.post(progressAwareRequestBody).build()
        }
        // Unlike the download paths, no progress interceptor is added to the response side.
        // Progress comes only from the wrapped request body.
        val call = okHttpClient.newBuilder()
                .enableTimeoutForRequest(request.requestTimeout)
                .compressRequestIfEnabled(request.shouldCompressRequestBody())
                .build()
                .newCall(httpRequest)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AdobeLogger.log(Level.ERROR, tag, e.message)
                callback.invoke(httpRequest.buildErrorResponse(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val adobeResponse = AdobeNetworkHttpResponse()
                    adobeResponse.setStatusCode(response.code)
                    adobeResponse.setURL(response.request.url.toUrl())
                    adobeResponse.setHeaders(response.headers.toMultimap())
                    adobeResponse.setBytesSent(size.toInt())
                    response.body?.use { responseBody ->
                        adobeResponse.setData(responseBody.fetchData())
                        adobeResponse.setMultipartBody(responseBody.fetchMultipartReaderOrNull())
                    }
                    callback.invoke(adobeResponse)
                }
            }
        })
        return call
    }

    /**
     * The method check runs after injectAdditionalFields, so even a rejected request has already
     * had client_id and User-Agent applied. Nothing is sent before the exception.
     */
    @Throws(AdobeNetworkException::class)
    fun makeMultipartNetworkRequest(request: AdobeNetworkHttpRequest,
                                    multiPartData: List<AdobeMultiPartData>,
                                    boundary: String?,
                                    listener: NetworkUploadProgressListener,
                                    callback: (AdobeNetworkHttpResponse) -> Unit) : Call {

        val finalNetworkRequest = injectAdditionalFields(request)
        if(finalNetworkRequest.requestMethod != AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST) {
            val errorParams = HashMap<String, Any>()
            errorParams["AdobeNetworkHTTPStatus"] = 400
            throw AdobeNetworkException(AdobeNetworkException.AdobeNetworkErrorCode.AdobeNetworkErrorBadRequest, errorParams)
        }

        // Create the multipart body builder
        var multipartBuilder = if(boundary!=null) MultipartBody.Builder(boundary) else MultipartBody.Builder()
        // A Content-Type set on the request must parse as a media type, or toMediaType throws.
        // Without one, the body is multipart/form-data.
        val mediaType = finalNetworkRequest.getRequestProperty(CONTENT_TYPE_HEADER_KEY)?.toMediaType() ?: MultipartBody.FORM
        multipartBuilder.setType(mediaType)

        // Add all the parts
        for (curMultiPart in multiPartData) {
            val curPartHeaders = mutableMapOf<String, String>()
            // For example, disposition "form-data", field "file" and name "a.png" give: form-data;
            // name="file"; filename="a.png".
            curPartHeaders[CONTENT_DISPOSITION_HEADER_KEY] = curMultiPart.getContentDispositionHeaderForMultiPartRequest()

            val curFieldContentID = curMultiPart.getContentIdHeaderForMultiPartRequest()
            if (curFieldContentID != null)
                curPartHeaders[CONTENT_ID_HEADER_KEY] = curFieldContentID

            // A part's content comes from the stream first, then the file path, then the raw data.
            // A part with none of the three is skipped and adds nothing to the body.
            if (curMultiPart.getInputStream() != null) {
                // The stream is read whole into memory, while a file part at the path branch is
                // read lazily when the body is written.
                val byteArray = curMultiPart.getInputStream()!!.readBytes()
                multipartBuilder.addPart(curPartHeaders.toHeaders(), byteArray.toRequestBody(curMultiPart.contentType.toMediaType()))

            } else if (curMultiPart.getSourcePath() != null) {
                val sourceFile = File(curMultiPart.getSourcePath())
                multipartBuilder.addPart(curPartHeaders.toHeaders(), sourceFile.asRequestBody(curMultiPart.contentType.toMediaType()))

            } else if (curMultiPart.getData() != null) {
                multipartBuilder.addPart(curPartHeaders.toHeaders(), curMultiPart.getData()!!.toRequestBody(curMultiPart.contentType.toMediaType()))
            }
        }

        // request and finalNetworkRequest are the same object, because injectAdditionalFields
        // returns its argument.
        val httpUrl = request.getUrl().toHttpUrlOrNull()!!
        val urlBuilder = httpUrl.newBuilder()
        finalNetworkRequest.queryParams?.forEach {
            urlBuilder.addQueryParameter(it.key, it.value)
        }
        val progressAwareRequestBody = ProgressAwareRequestBody(multipartBuilder.build(), listener)
        val httpRequest = Request.Builder()
                .url(urlBuilder.build())
                .headers(finalNetworkRequest.requestProperties.toHeaders())
                .post(progressAwareRequestBody)
                .build()

        var call = okHttpClient.newBuilder()
                .enableTimeoutForRequest(finalNetworkRequest.requestTimeout)
                .compressRequestIfEnabled(finalNetworkRequest.shouldCompressRequestBody())
                .build()
                .newCall(httpRequest)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Unlike the other methods, a multipart failure also sets the file-error flag on
                // the response.
                AdobeLogger.log(Level.ERROR, tag, e.message)
                val response = httpRequest.buildErrorResponse(e)
                response.setHasFileError(true)
                callback.invoke(response)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val adobeResponse = AdobeNetworkHttpResponse()
                    adobeResponse.setStatusCode(response.code)
                    adobeResponse.setURL(response.request.url.toUrl())
                    adobeResponse.setHeaders(response.headers.toMultimap())
                    response.body?.use { responseBody ->
                        adobeResponse.setData(responseBody.fetchData())
                        adobeResponse.setMultipartBody(responseBody.fetchMultipartReaderOrNull())
                    }
                    callback.invoke(adobeResponse)
                }
            }

        })
        return call
    }

    /**
     * Cancels all the in-progress, queued calls
     */
    fun cancelQueuedRequests() {
        // Because every derived client shares this dispatcher, this cancels running and queued
        // calls from all methods here. Each cancelled enqueued call still reaches its callback
        // through onFailure.
        okHttpClient.dispatcher.cancelAll()
    }

    /**
     * Injects the clientID and the user-agent header on top of the nwk request that has been passed by callers
     */
    private fun injectAdditionalFields(networkRequest: AdobeNetworkHttpRequest) : AdobeNetworkHttpRequest {
        // Add parameters to the URL.
        if (networkRequest.shouldAddClientId() && networkRequest.requestMethod != AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST
                && networkRequest.requestMethod != AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPUT) {
            networkRequest.addQueryParameters(CLIENT_ID, AdobeCSDKFoundation.getClientId())
        }

        // Add User-Agent details to the request
        val userAgent = AdobeNetworkUtils.getUserAgent()
        // When no user agent is available, the request keeps any User-Agent it already had.
        if (userAgent != null) {
            networkRequest.setRequestProperty(USER_AGENT, userAgent)
        }
        return networkRequest
    }

    /**
     * Turns the request into an OkHttp Request. The URL is parsed with !!, so an invalid URL
     * throws NullPointerException on the calling thread.
     */
    private fun buildHttpRequest(networkRequest: AdobeNetworkHttpRequest): Request {
        //Add additional params
        val httpUrl = networkRequest.url.toHttpUrlOrNull()!!
        val urlBuilder = httpUrl.newBuilder()
        networkRequest.queryParams?.forEach {
            urlBuilder.addQueryParameter(it.key, it.value)
        }

        //Build the request object
        val request = Request.Builder()
                .url(urlBuilder.build())
                .headers(networkRequest.requestProperties.toHeaders())
                .apply {
                    // A null method, or any enum value not listed here, leaves the builder's
                    // default method, GET.
                    networkRequest.requestMethod?.let {
                        when (it) {
                            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET -> get()
                            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPOST -> {
                                // OkHttp rejects POST and PUT without a body, so EMPTY_REQUEST
                                // stands in when there is no stream. A present stream is read
                                // whole into memory.
                                if (networkRequest.bodyStream != null) {
                                    post(networkRequest.bodyStream.readBytes().toRequestBody())
                                } else {
                                    post(EMPTY_REQUEST)
                                }
                            }
                            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodPUT -> {
                                if (networkRequest.bodyStream != null) {
                                    put(networkRequest.bodyStream.readBytes().toRequestBody())
                                } else {
                                    put(EMPTY_REQUEST)
                                }
                            }
                            // DELETE is sent without a body even if bodyStream is set.
                            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodDELETE -> delete()
                            AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodHEAD -> head()
                            else -> {
                            }
                        }
                    }
                }.build()
        return request
    }

    // HTTP 600 is being used a custom status code to represent any no connection
    // errors encountered by the OKHTTP client
    private fun Request.buildErrorResponse(e: Exception): AdobeNetworkHttpResponse {
        // For example, an SSLException or UnknownHostException gives 600, while a socket timeout,
        // a cancellation or an IllegalStateException gives 404.
        val adobeResponse = AdobeNetworkHttpResponse()
        adobeResponse.setStatusCode(
                if (e is SSLException || e is UnknownHostException) {
                    600
                } else {
                    404
                }
        )
        adobeResponse.setURL(this.url.toUrl())
        adobeResponse.setNetworkException(e)
        return adobeResponse
    }

    // Helper function for multipart call
    private fun AdobeMultiPartData.getContentDispositionHeaderForMultiPartRequest(): String {
        val contentDisposition = StringBuilder("")
        // "; " is always appended after the disposition. So with no field name but a file name
        // "a.png", the result is form-data; ; filename="a.png".
        contentDisposition.append(this.getContentDisposition() + "; ")

        if (!httpFormFieldName.isNullOrEmpty())
            contentDisposition.append("name=\"" + httpFormFieldName + "\"")

        if (!name.isNullOrEmpty())
            contentDisposition.append("; filename=\"" + name + "\"")

        return contentDisposition.toString()
    }

    // Helper function for multipart call
    private fun AdobeMultiPartData.getContentIdHeaderForMultiPartRequest(): String? {
        // Produces the Content-ID value. "cid:abc" and "abc" both become <abc>, and a null
        // contentID returns null, so the header is left out.
        var curFieldContentID: String? = null
        if (contentID != null) {
            curFieldContentID = contentID
            if (contentID.startsWith("cid:"))
                curFieldContentID = contentID.substring(4)
            curFieldContentID = "<$curFieldContentID>"
        }
        return curFieldContentID
    }

    /**
     * Registered as a network interceptor, so it wraps the body as it comes off the wire, before
     * OkHttp's transparent gzip handling. Progress therefore counts transferred bytes, and it runs
     * again for each network hop, such as a redirect.
     */
    private fun OkHttpClient.Builder.makeDownloadProgressAware(listener : NetworkDownloadProgressListener) : OkHttpClient.Builder {
        addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalResponse = chain.proceed(chain.request())
                val progressAwareResponseBody = originalResponse.body?.let { ProgressAwareResponseBody(it, listener) }
                return progressAwareResponseBody?.let { originalResponse.newBuilder().body(it).build() } ?: originalResponse
            }
        })
        return this
    }


    /**
     * For example, 30000 gives 15000 ms each for read and connect. A value of 0 or less keeps the
     * shared client's settings. A value of 1 gives 0 ms, which OkHttp treats as no timeout. The
     * write timeout is never changed.
     */
    private fun OkHttpClient.Builder.enableTimeoutForRequest(requestTimeout: Int) : OkHttpClient.Builder {
        if(requestTimeout > 0) {
            // half of the requestTimeout is used as the read timeout and half as the connect timeout
            val halfTimeOutMS = (requestTimeout/2).toLong()
            this.readTimeout(halfTimeOutMS, TimeUnit.MILLISECONDS)
                    .connectTimeout(halfTimeOutMS, TimeUnit.MILLISECONDS)
        }
        return this
    }

    /**
     * Added after the shared interceptors, so compression happens last among application
     * interceptors, after auth, retry and the circuit breaker.
     */
    private fun OkHttpClient.Builder.compressRequestIfEnabled(shouldCompressRequestBody: Boolean) : OkHttpClient.Builder {
        if (shouldCompressRequestBody) {
            this.addInterceptor(GzipRequestInterceptor())
        }
        return this
    }

    /**
     * Only a top-level "multipart" content type is parsed. MultipartReader needs a boundary
     * parameter and throws a ProtocolException, an IOException, without one. Any parse failure is
     * logged and gives null, so the response keeps only the raw data.
     */
    private fun ResponseBody.fetchMultipartReaderOrNull() : AdobeMultipartResponseBody? {
        if (contentType()?.type == "multipart"){
            return try {
                val parts = mutableListOf<AdobeMultipart>()
                MultipartReader(this).use { reader ->
                    var part = reader.nextPart()
                    while (part != null) {
                        val source = part.body
                        // request(Long.MAX_VALUE) pulls the rest of the part into the part's
                        // buffer, and peek returns a source over those buffered bytes for the
                        // AdobeMultipart.
                        source.request(Long.MAX_VALUE)
                        parts.add(AdobeMultipart(part.headers, source.buffer.peek()))
                        part = reader.nextPart()
                    }
                }
                AdobeMultipartResponseBody(parts)
            } catch (e: IOException) {
                AdobeLogger.log(Level.ERROR, tag, "Failed to parse multipart response: ${e.message}")
                null
            }
        }
        return null
    }

    private fun ResponseBody.fetchData() : ByteBuffer {
        // Reads the entire body into memory through a peeked source, which leaves the real source
        // unconsumed for later readers. An empty body gives a zero-length buffer.
        return ByteBuffer.wrap(source().peek().readByteArray())
    }

    private const val CLIENT_ID = "client_id"
    private const val USER_AGENT = "User-Agent"
    private const val CONTENT_DISPOSITION_HEADER_KEY = "Content-Disposition"
    private const val CONTENT_TYPE_HEADER_KEY = "Content-Type"
    private const val CONTENT_ID_HEADER_KEY = "Content-ID"
}
