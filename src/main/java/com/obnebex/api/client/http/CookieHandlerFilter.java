package com.obnebex.api.client.http;

public class CookieHandlerFilter implements HttpInvocationFilter
{
	private CookieManager cookieManager;

	public CookieHandlerFilter(CookieManager cookieManager)
	{
		this.cookieManager = cookieManager;
	}

	@Override
	public ClientResponse handle(ClientRequest request, FilterChain filterChain)
	{
		// Add the cookie(s) to the request
		String url = request.getCompleteUri();

		// Cookies go in before next so later filters and the invoker see them; the same URL is
		// reused when storing.
		cookieManager.get(url, request.getHeaders());

		// Invoke the request
		ClientResponse response = filterChain.next(request);

		// Store the cookie(s)
		cookieManager.put(url, response.getHeaders());

		return response;
	}
}
