/*
 * A mutable result that the transport fills in through setters and that callers read back; setting
 * a value computes nothing. Header lookups go through getHeaderValueForKey, and the body is kept
 * as a ByteBuffer that getDataString decodes only when asked.
 */
package com.adobe.creativesdk.foundation.internal.net;

import com.adobe.creativesdk.foundation.internal.network.AdobeMultipartResponseBody;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * What came back for a request. Header names are kept as the HTTP client gives them (OkHttp
 * lower-cases them). A transport failure has a status of 404 or 600 and its exception set.
 */
public class AdobeNetworkHttpResponse {
    private int statusCode;
    private URL url;
    /**
     * Null until setHeaders is called, which is why getHeaderValueForKey checks it before the
     * lookup.
     */
    private Map<String, List<String>> headers;
    private ByteBuffer data;
    private AdobeMultipartResponseBody multipartBody;
    private int bytesReceived;
    private int bytesSent;
    /**
     * Both file-related flags start false and change only through their setters.
     */
    private boolean noStorageSpaceError;
    private boolean hasFileError;
    private Exception networkException;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public URL getUrl() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /** The first value of the header, or null. */
    public String getHeaderValueForKey(String key) {
        if (headers == null) {
            return null;
        }
        // A plain Map.get, so the key's case must match the stored name exactly. For a header sent
        // twice, only its first value is returned.
        List<String> values = headers.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getRequestId() {
        // The lower-case key matches header names as OkHttp stores them.
        return getHeaderValueForKey("x-request-id");
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    /** The body as UTF-8 text, or null without a body. */
    public String getDataString() {
        if (data == null) {
            return null;
        }
        // array() needs a buffer backed by an accessible array and throws otherwise. The text
        // starts at the array offset and spans limit bytes, ignoring position, so ByteBuffer.wrap
        // of 5 bytes decodes all 5.
        return new String(data.array(), data.arrayOffset(), data.limit(), StandardCharsets.UTF_8);
    }

    public void setMultipartBody(AdobeMultipartResponseBody multipartBody) {
        this.multipartBody = multipartBody;
    }

    public void setBytesReceived(int bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public boolean hasNoStorageSpaceError() {
        return noStorageSpaceError;
    }

    public void setNoStorageSpaceError(boolean noStorageSpaceError) {
        this.noStorageSpaceError = noStorageSpaceError;
    }

    public boolean hasFileError() {
        return hasFileError;
    }

    public void setHasFileError(boolean hasFileError) {
        this.hasFileError = hasFileError;
    }

    public Exception getNetworkException() {
        return networkException;
    }

    public void setNetworkException(Exception networkException) {
        this.networkException = networkException;
    }
}
