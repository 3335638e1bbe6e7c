/*
 * Runs filters one after another: next passes the request to the following filter together with
 * this chain, so each filter continues the call by invoking next itself.
 */
package com.obnebex.api.client.http;

import java.util.Iterator;
import java.util.List;

public class FilterChain
{
	private Iterator<HttpInvocationFilter> filterIterator;

	public FilterChain(List<HttpInvocationFilter> filters)
	{
		filterIterator = filters.iterator();
	}

	public ClientResponse next(ClientRequest request)
	{
		// The iterator is shared state, so a chain can run only once, and calling next past the
		// last filter throws NoSuchElementException.
		return filterIterator.next().handle(request, this);
	}
}
