package com.obnebex.api.client.http;

import com.obnebex.api.common.InputStreamSource;

import java.io.InputStream;

/**
 * A {@link KnownLengthEntity} whose data comes from an {@link InputStreamSource}. Each
 * getInputStream call opens the source again, so a retried request sends the whole body.
 */
public class ByteStreamSourceEntity implements KnownLengthEntity
{
	private InputStreamSource source;
	private int               length;
	private String            contentType;

	public ByteStreamSourceEntity(InputStreamSource source, int length, String contentType)
	{
		this.source = source;
		this.length = length;
		this.contentType = contentType;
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
		return source.getInputStream();
	}
}
