package com.obnebex.api.client.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A {@link KnownLengthEntity} whose data is sourced from a byte array.
 */
public class ByteArrayEntity implements KnownLengthEntity
{
	private byte[] data;
	private int offset;
	private int length;
	private String contentType;

	/**
	 * Create a new instance with the given data and content type.
	 *
	 * @param data        The data to wrap.  Cannot be <tt>null</tt>.
	 * @param contentType The MIME Content-Type for the data.
	 */
	public ByteArrayEntity(byte[] data, String contentType)
	{
		// The array is kept by reference, so later changes to it change what is sent; a null array
		// fails here.
		this.data = data;
		this.offset = 0;
		this.length = data.length;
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
		// Each call returns a fresh stream over the same bytes.
		return new ByteArrayInputStream(data, offset, length);
	}
}
