package com.obnebex.api.client.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form body encoded as UTF-8 and built lazily; the bytes are cached until the next add.
 */
public class FormEntity implements KnownLengthEntity
{
	private static final String CONTENT_TYPE = MediaType.APPLICATION_X_WWW_URL_FORM_ENCODED.getMimeType() + "; charset=UTF-8";

	private byte[]              encoded;
	private Map<String, String> data;

	/**
	 * Create a new, empty form entity.
	 */
	public FormEntity()
	{
		data = new HashMap<>();
	}

	/**
	 * Create a new, empty form entity with the given initial capacity.
	 *
	 * @param size The initial capacity to reserve.
	 */
	public FormEntity(int size)
	{
		data = new HashMap<>(size);
	}

	/**
	 * Add a key/value pair to this entity.
	 *
	 * @param name  The name/key of the field instance.
	 * @param value The value.
	 */
	public void add(String name, String value)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Name must not be null");
		}

		if (name.length() == 0)
		{
			throw new IllegalArgumentException("Name must not be a zero length string");
		}

		// A repeated name replaces the earlier value.
		data.put(name, value);
		encoded = null;
	}

	@Override
	public String getContentType()
	{
		return CONTENT_TYPE;
	}

	@Override
	public int getContentLength()
	{
		// Length and stream come from the same cached bytes, so they agree.
		return getEncoded().length;
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(getEncoded());
	}

	private byte[] getEncoded()
	{
		if (encoded == null)
		{
			StringBuilder buffer = new StringBuilder();
			int           count  = 0;

			try
			{
				// Field order follows HashMap iteration, not insertion order; names and values are
				// URL-encoded, e.g. ("a b","x&y") gives "a+b=x%26y"; a null value is sent empty.
				for (Map.Entry<String, String> entry : data.entrySet())
				{
					if (count > 0)
					{
						buffer.append('&');
					}

					buffer.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					buffer.append('=');
					buffer.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));

					count ++;
				}

				encoded = buffer.toString().getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException ("UTF-8 must be supported on all JVMs");
			}
		}

		return encoded;
	}
}
