/*
 * Adds a bearer-token Authorization header using a token fixed at construction.
 */
package com.obnebex.api.client.http;

/**
 * Implementation of {@link HttpInvocationFilter} that adds the current access token
 * to an outbound request.
 */
public class OAuth2Filter implements HttpInvocationFilter
{
	private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

	private String token;

	public OAuth2Filter(String token)
	{
		this.token = token;
	}

	@Override
	public ClientResponse handle(ClientRequest request, FilterChain filterChain)
	{
		// An Authorization header already present, set by the caller or an earlier filter, wins,
		// and then the token is not needed at all; only when none exists does a null token fail.
		if (! request.getHeaders().containsKey(AUTHORIZATION_HEADER_NAME))
		{
			if (token == null)
			{
				throw new IllegalStateException("No access token available");
			}

			String headerValue = "Bearer " + token;
			request.addHeader(AUTHORIZATION_HEADER_NAME, headerValue);
		}

		return filterChain.next(request);
	}
}
