package com.obnebex.api.client.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An entity which is transformed to bytes using Jackson, which implements the {@link KnownLengthEntity}
 * interface.
 */
public class JacksonMappedEntity<T> extends GenericEntity<T> implements KnownLengthEntity
{
	/**
	 * JSON content type with explicit UTF-8, matching the bytes Jackson writes.
	 */
	private static final String CONTENT_TYPE = MediaType.APPLICATION_JSON.getMimeType() + ";charset=UTF-8";

	private byte[]       encoded;
	private ObjectMapper mapper;

	/**
	 * Create a new object whose content is defined by a Jackson-compliant object.
	 *
	 * @param value  The value.
	 * @param mapper The Jackson object mapper to use.
	 */
	public JacksonMappedEntity(T value, ObjectMapper mapper)
	{
		super(value);
		this.mapper = mapper;
	}

	@Override
	public String getContentType()
	{
		return CONTENT_TYPE;
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(getEncoded());
	}

	@Override
	public int getContentLength()
	{
		return getEncoded().length;
	}

	/**
	 * Serialized once and cached, so later changes to the value are not sent; failures surface as
	 * HttpException.
	 */
	private byte[] getEncoded()
	{
		if (encoded == null)
		{
			try
			{
				encoded = mapper.writeValueAsBytes(getValue());
			}
			catch (JsonProcessingException e)
			{
				throw new HttpException("Unable to serialize " + getValue().getClass().getName(), e);
			}
		}

		return encoded;
	}
}
