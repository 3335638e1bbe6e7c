/*
 * Adds an HTTP Basic Authorization header built from a username and password fixed at
 * construction, then continues the chain.
 */
package com.obnebex.api.client.http;

import com.obnebex.api.client.util.Base64;

import java.io.UnsupportedEncodingException;

public class HttpBasicAuthFilter implements HttpInvocationFilter
{
	private String username;
	private String password;

	public HttpBasicAuthFilter(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	public ClientResponse handle(ClientRequest request, FilterChain filterContext)
	{
		// For example, "user" and "pw" become "user:pw", which is UTF-8 encoded and then Base64
		// encoded; a null part is appended as the text "null".
		StringBuilder value = new StringBuilder();
		String        encoded;

		value.append(username);
		value.append(':');
		value.append(password);

		try
		{
			encoded = Base64.encode(value.toString().getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("UTF-8 encoding must be supported by all JVMs", e);
		}

		// addHeader appends, so an existing Authorization header is kept and a second value is
		// added beside it.
		request.addHeader("Authorization", "Basic " + encoded);

		return filterContext.next(request);
	}
}
