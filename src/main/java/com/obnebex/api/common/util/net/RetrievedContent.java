package com.obnebex.api.common.util.net;

import com.obnebex.api.common.InputStreamSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Content held in memory with its content type. Each getInputStream call returns a fresh stream
 * over the same bytes.
 */
public class RetrievedContent implements InputStreamSource {

    private String contentType;
    private byte[] data;

    public RetrievedContent(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return data.length;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }
}
