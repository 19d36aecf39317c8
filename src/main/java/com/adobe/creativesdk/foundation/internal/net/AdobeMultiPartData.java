/*
 * An immutable holder: the constructor stores all eight arguments as given and each getter returns
 * its field. Nothing here validates them, so any may be null, and the consumer decides which
 * content source is used.
 */
package com.adobe.creativesdk.foundation.internal.net;

import java.io.InputStream;

/**
 * One part of a multipart request. Its content comes from the input stream, else the file at the
 * source path, else the data bytes (AdobeHttpService takes the first one set).
 */
public class AdobeMultiPartData {
    private final String contentDisposition;
    private final String httpFormFieldName;
    private final String name;
    private final String contentID;
    private final String contentType;
    private final InputStream inputStream;
    private final String sourcePath;
    /**
     * The array is stored and returned by reference, not copied, so changing it after construction
     * changes what getData returns.
     */
    private final byte[] data;

    public AdobeMultiPartData(String contentDisposition, String httpFormFieldName, String name, String contentID,
                              String contentType, InputStream inputStream, String sourcePath, byte[] data) {
        this.contentDisposition = contentDisposition;
        this.httpFormFieldName = httpFormFieldName;
        this.name = name;
        this.contentID = contentID;
        this.contentType = contentType;
        // The stream is kept as passed; this class never reads, resets or closes it.
        this.inputStream = inputStream;
        this.sourcePath = sourcePath;
        this.data = data;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getHttpFormFieldName() {
        return httpFormFieldName;
    }

    public String getName() {
        return name;
    }

    public String getContentID() {
        return contentID;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public byte[] getData() {
        return data;
    }
}
