/*
 * Mutable description of one outgoing HTTP call: method, base URI, query parameters, multi-valued
 * headers and an optional body entity. The header map and parameter list are created lazily on
 * first access. The full URI with its query string is built on demand and cached until setUri or
 * addQueryParameter clears it.
 */
package com.obnebex.api.client.http;

import com.obnebex.api.common.util.net.URLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientRequest
{
	private Map<String, List<String>> headers;
	private HttpMethod method;
	private Entity entity;
	private String uri;
	private List<NameValuePair> queryParameters;
	private String completeUri;

	/**
	 * Appends rather than replaces, so adding the same name twice leaves two values under one key.
	 */
	public void addHeader(String name, String value)
	{
		Map<String, List<String>> headers = getHeaders();

		List<String> values = headers.get(name);

		if (values == null)
		{
			values = new ArrayList<>(5);
			headers.put(name, values);
		}

		values.add(value);
	}

	public void addHeader(String name, Date value)
	{
		// The date is turned into RFC 1123 text by URLUtil before being stored like any other
		// header value.
		addHeader(name, URLUtil.formatRFC1123Date(value));
	}

	public void addQueryParameter(String name, String value)
	{
		getQueryParameters().add(new NameValuePair(name, value));
		// Clears the cached URI so the next getCompleteUri rebuilds it; adding to the list from
		// getQueryParameters directly does not clear it.
		completeUri = null;
	}

	public Map<String, List<String>> getHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<>();
		}

		return headers;
	}

	public List<NameValuePair> getQueryParameters()
	{
		if (queryParameters == null)
		{
			queryParameters = new ArrayList<>();
		}

		return queryParameters;
	}

	public boolean hasQueryParameters()
	{
		return (queryParameters != null && queryParameters.size() > 0);
	}

	public HttpMethod getMethod()
	{
		return method;
	}

	public void setMethod(HttpMethod method)
	{
		this.method = method;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * Builds uri, '?', then name=value pairs joined by '&', appending values exactly as stored
	 * with no encoding. For example, uri "/items" with (a,"1") and (b,null) gives "/items?a=1&b=".
	 */
	public String getCompleteUri()
	{
		if (completeUri == null)
		{
			if (hasQueryParameters())
			{
				StringBuilder buffer = new StringBuilder();

				buffer.append(uri);
				buffer.append('?');

				int count = 0;

				for (NameValuePair param : queryParameters)
				{
					if (count > 0)
					{
						buffer.append('&');
					}

					buffer.append(param.getName()).append("=");

					if (param.getValue() != null)
					{
						buffer.append(param.getValue());
					}

					count ++;
				}

				completeUri = buffer.toString();
			}
			else
			{
				completeUri = uri;
			}
		}

		return completeUri;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
		completeUri = null;
	}
}
