/*
 * A mutable request built through setters and read by the sending services. Query parameters are
 * copied in but handed out live, while headers live in one final map that is handed out live too.
 * The body is kept as bytes and wrapped in a new stream on each read. Timeout and compression are
 * fixed values.
 */
package com.adobe.creativesdk.foundation.internal.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A request for AdobeHttpService and AdobeNetworkHttpService: URL, method, query parameters,
 * headers (request properties) and an optional body. Both services add the client id as a query
 * parameter unless shouldAddClientId is set false.
 */
public class AdobeNetworkHttpRequest {
    private URL url;
    /**
     * GET by default, so a request built with the no-arg constructor and given only a URL is a
     * plain fetch.
     */
    private AdobeNetworkHttpRequestMethod requestMethod = AdobeNetworkHttpRequestMethod.AdobeNetworkHttpRequestMethodGET;
    /**
     * Null until it is set or until the first addQueryParameters call, so readers must handle a
     * null map.
     */
    private Map<String, String> queryParams;
    /**
     * getRequestProperties returns this map itself, so callers that add to the returned map change
     * this request's headers.
     */
    private final Map<String, String> requestProperties = new HashMap<>();
    private byte[] body;
    private boolean shouldAddClientId = true;

    public AdobeNetworkHttpRequest() {
    }

    public AdobeNetworkHttpRequest(URL url, AdobeNetworkHttpRequestMethod requestMethod, Map<String, String> queryParams) {
        this.url = url;
        this.requestMethod = requestMethod;
        // Goes through the setter so the caller's map is copied, not shared.
        setQueryParams(queryParams);
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public AdobeNetworkHttpRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(AdobeNetworkHttpRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        // The copy keeps later changes to the caller's map out of the request, but getQueryParams
        // returns the internal map.
        this.queryParams = queryParams == null ? null : new HashMap<>(queryParams);
    }

    public void addQueryParameters(String key, String value) {
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        queryParams.put(key, value);
    }

    public Map<String, String> getRequestProperties() {
        return requestProperties;
    }

    public String getRequestProperty(String key) {
        return requestProperties.get(key);
    }

    public void setRequestProperty(String key, String value) {
        // A repeated key replaces the earlier value. AdobeNetworkHttpService checks this map for a
        // non-null value before adding its defaults.
        requestProperties.put(key, value);
    }

    /** 0 keeps the HTTP client's own timeouts. */
    public int getRequestTimeout() {
        return 0;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // The array is stored by reference, not copied.
        this.body = body;
    }

    /** A fresh stream over the body each call, or null without a body. */
    public InputStream getBodyStream() {
        return body == null ? null : new ByteArrayInputStream(body);
    }

    public boolean shouldAddClientId() {
        return shouldAddClientId;
    }

    /**
     * Reads the same flag as shouldAddClientId.
     */
    public boolean getShouldAddClientId() {
        return shouldAddClientId;
    }

    public void setShouldAddClientId(boolean shouldAddClientId) {
        this.shouldAddClientId = shouldAddClientId;
    }

    public boolean shouldCompressRequestBody() {
        // Fixed at false, so request bodies are never compressed.
        return false;
    }
}
