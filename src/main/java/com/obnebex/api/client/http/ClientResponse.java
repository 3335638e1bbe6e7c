/*
 * Base type for a response produced by an HTTP invoker: subclasses supply status, content type and
 * headers, while the body is held in a settable entity that filters may replace with a mapped
 * object.
 */
package com.obnebex.api.client.http;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public abstract class ClientResponse
{
	private Object entity;

	public Object getEntity()
	{
		return entity;
	}

	/**
	 * Only a byte-array entity is decoded, as UTF-8; null gives an empty string and any other
	 * object gives "Entity[" plus its class name.
	 */
	public String getEntityAsString()
	{
		String result;

		if (entity == null)
		{
			result = "";
		}
		else if (entity instanceof byte[])
		{
			result = "";

			try
			{
				result = new String((byte[])entity, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is always supported
			}
		}
		else
		{
			result = "Entity[" + entity.getClass().getName() + "]";
		}

		return result;
	}

	public void setEntity(Object entity)
	{
		this.entity = entity;
	}

	/**
	 * HttpInvocation calls this after every call, including failed ones that carry a response.
	 */
	public void release()
	{
		// By default this does nothing.
	}

	public abstract String getContentType();
	public abstract int getStatus();
	public abstract Map<String, List<String>> getHeaders();
}
