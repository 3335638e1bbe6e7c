/*
 * Wraps a caller-supplied InputStream as a request entity and records its length once, at
 * construction, from the stream's available() count.
 */
package com.obnebex.api.client.http;

import java.io.IOException;
import java.io.InputStream;

public class ByteStreamEntity implements KnownLengthEntity
{
    private InputStream      data;
    private String           contentType;
    private int              length;

    public ByteStreamEntity(InputStream data, String contentType)
    {
        this.data = data;
        this.contentType = contentType;
        // If available() throws, the length stays -1; the value is only what the stream reports as
        // readable without blocking at that moment.
        int avail = -1;
        try
        {
            avail = data.available ();
        }
        catch (IOException e)
        {
        }
        length = avail;
    }

    @Override
    public int getContentLength()
    {
        return length;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public InputStream getInputStream()
    {
        // The same stream object is returned on every call, so the body can be read through only
        // once.
        return data;
    }
}
