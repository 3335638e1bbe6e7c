/*
 * One step in a request pipeline: it may inspect or change the request, then normally calls the
 * chain's next to continue and returns that response.
 */
package com.obnebex.api.client.http;

public interface HttpInvocationFilter
{
	ClientResponse handle(ClientRequest request, FilterChain filterContext);
}
