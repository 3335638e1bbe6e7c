/*
 * Fluent builder and runner for one HTTP call against a WebTarget: callers set headers and query
 * parameters, then a verb method sets the method and body and runs the call. Each run builds a new
 * FilterChain with a TypeMappingFilter first, then the target's filters, the API client's filters,
 * and finally an adapter that hands the request to the client's HttpInvoker. The response is
 * stored and released, and its entity is returned cast to the requested type. Headers and
 * parameters accumulate on the one request if the same invocation is reused.
 */
package com.obnebex.api.client.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obnebex.api.common.util.net.URLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HttpInvocation
{
	private ClientRequest  request;
	private ClientResponse response;
	private WebTarget      target;

	public HttpInvocation(WebTarget target)
	{
		this.target = target;
		this.request  = new ClientRequest();
		request.setUri(target.getUri());
	}

	public HttpInvocation accept(String mimeType)
	{
		// Calling this more than once sends several Accept values.
		request.addHeader("Accept", mimeType);

		return this;
	}

	public HttpInvocation accept(MediaType mediaType)
	{
		request.addHeader("Accept", mediaType.getMimeType());

		return this;
	}

	public HttpInvocation addHeader(String name, Date value)
	{
		request.addHeader(name, value);

		return this;
	}

	public <T> T delete(Class<T> resultClass)
	{
		request.setMethod(HttpMethod.DELETE);

		return invoke(resultClass);
	}

	public <T> T get(Class<T> resultClass)
	{
		request.setMethod(HttpMethod.GET);

		return invoke(resultClass);
	}

	public <T> T get (TypeReference<T> resultType)
	{
		request.setMethod (HttpMethod.GET);

		return invoke (resultType);
	}

	@SuppressWarnings("unchecked")
	public <T> void post(Entity entity)
	{
		request.setMethod(HttpMethod.POST);

		// A GenericEntity is first passed through the API client's GenericEntityFactory, and the
		// entity it returns is what gets sent; any other entity is sent as given.
		if (entity instanceof GenericEntity)
		{
			request.setEntity(target.getApiClient().getGenericEntityFactory().genericEntity((GenericEntity)entity));
		}
		else
		{
			request.setEntity(entity);
		}

		// Runs the chain with a TypeMappingFilter that has no result type, and discards the
		// response entity.
		invoke();
	}

	@SuppressWarnings("unchecked")
	public <T> T post(Entity entity, Class<T> resultClass)
	{
		request.setMethod(HttpMethod.POST);

		if (entity instanceof GenericEntity)
		{
			request.setEntity(target.getApiClient().getGenericEntityFactory().genericEntity((GenericEntity)entity));
		}
		else
		{
			request.setEntity(entity);
		}

		return invoke(resultClass);
	}

	@SuppressWarnings("unchecked")
	public <T> T post(Entity entity, TypeReference<T> resultType)
	{
		request.setMethod(HttpMethod.POST);

		if (entity instanceof GenericEntity)
		{
			request.setEntity (target.getApiClient ().getGenericEntityFactory ().genericEntity ((GenericEntity)entity));
		}
		else
		{
			request.setEntity (entity);
		}

		return invoke (resultType);
	}

	@SuppressWarnings("unchecked")
	public <T> T put(Entity entity, Class<T> resultClass)
	{
		request.setMethod(HttpMethod.PUT);

		if (entity instanceof GenericEntity)
		{
			request.setEntity(target.getApiClient().getGenericEntityFactory().genericEntity((GenericEntity) entity));
		}
		else
		{
			request.setEntity(entity);
		}

		return invoke(resultClass);
	}

	@SuppressWarnings("unchecked")
	public <T> void put(Entity entity)
	{
		request.setMethod(HttpMethod.PUT);

		if (entity instanceof GenericEntity)
		{
			request.setEntity(target.getApiClient().getGenericEntityFactory().genericEntity((GenericEntity) entity));
		}
		else
		{
			request.setEntity(entity);
		}

		invoke();
	}

	private void invoke()
	{
		FilterChain chain = assembleFilters();

		invokeOnly(chain);
	}

	private <T> T invoke(Class<T> resultClass)
	{
		FilterChain chain = assembleFilters(resultClass);

		return invokeAndReturnResponse(chain);
	}

	private <T> T invoke (TypeReference<T> genericType)
	{
		FilterChain chain = assembleFilters (genericType);

		return invokeAndReturnResponse (chain);
	}

	private <T> T invokeAndReturnResponse(FilterChain chain)
	{
		invokeOnly(chain);

		// Unchecked cast of whatever entity the filters left on the response; a type mismatch
		// surfaces as a ClassCastException in the caller.
		return (T)response.getEntity();
	}

	private void invokeOnly(FilterChain chain)
	{
		try
		{
			response = chain.next(request);
			// release runs before the caller reads the entity, so the entity must already be fully
			// in memory by the time the chain returns.
			response.release();
		}
		catch (HttpException e)
		{
			// On HttpException any attached response is released before rethrowing; other runtime
			// exceptions pass through without a release.
			if (e.getResponse() != null)
			{
				e.getResponse().release();
			}

			throw e;
		}
	}

	public WebTarget getTarget()
	{
		return target;
	}

	public void queryParam(String name, String value)
	{
		// Stores the value unencoded, exactly as given.
		queryParam(name, value, false);
	}

	public void queryParam(String name, String value, boolean urlEncode)
	{
		String paramValue;

		if (urlEncode)
		{
			if (value == null)
			{
				// A null value stays null, which getCompleteUri renders as "name=".
				paramValue = null;
			}
			else
			{
				paramValue = URLUtil.urlEncode(value);
			}
		}
		else
		{
			paramValue = value;
		}

		request.addQueryParameter(name, paramValue);
	}

	private FilterChain assembleFilters()
	{
		List<HttpInvocationFilter> filters = new ArrayList<>();

		// The type-mapping filter comes first, so it wraps every later filter and the invoker.
		filters.add(new TypeMappingFilter(target.getApiClient().getMapper()));

		addFilters(filters);

		return new FilterChain(filters);
	}

	private FilterChain assembleFilters(Class<?> resultClass)
	{
		List<HttpInvocationFilter> filters = new ArrayList<>();

		filters.add(new TypeMappingFilter(target.getApiClient().getMapper(), resultClass));

		addFilters(filters);

		return new FilterChain(filters);
	}

	private FilterChain assembleFilters (TypeReference<?> resultType)
	{
		List<HttpInvocationFilter> filters = new ArrayList<> ();

		filters.add (new TypeMappingFilter (target.getApiClient ().getMapper (), resultType));

		addFilters (filters);

		return new FilterChain (filters);
	}

	private void addFilters(List<HttpInvocationFilter> filters)
	{
		// Either filter list may be null and is then skipped.
		if (target.getFilters() != null)
		{
			filters.addAll(target.getFilters());
		}

		if (target.getApiClient().getFilters() != null)
		{
			filters.addAll(target.getApiClient().getFilters());
		}

		// Must be last because the adapter never calls next; it ends the chain with the real HTTP
		// exchange.
		filters.add(new InvokerAdapterFilter(target.getApiClient().getInvoker()));
	}

	private static class InvokerAdapterFilter implements HttpInvocationFilter
	{
		private HttpInvoker httpInvoker;

		public InvokerAdapterFilter(HttpInvoker httpInvoker)
		{
			this.httpInvoker = httpInvoker;
		}

		@Override
		public ClientResponse handle(ClientRequest request, FilterChain filterChain)
		{
			// Ignores the chain and returns the invoker's response directly.
			return httpInvoker.invoke(request);
		}
	}
}
