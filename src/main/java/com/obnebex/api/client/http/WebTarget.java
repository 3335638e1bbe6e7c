/*
 * Holds a base URI and an ordered list of invocation filters, and derives child targets by
 * appending path segments; request hands this target to an HttpInvocation, which reads the client
 * and filters through the package-private getters.
 */
package com.obnebex.api.client.http;

import com.obnebex.api.client.SpritzApiClient;

import java.util.ArrayList;
import java.util.List;

public class WebTarget {
	private List<HttpInvocationFilter> filters;
	private SpritzApiClient apiClient;
	private String uri;
	
	public WebTarget(SpritzApiClient apiClient, String uri) {
		this.apiClient = apiClient;
		this.uri = uri;
	}
	
	public WebTarget path(String path) {
		//We do ensure a single slash separator
		String childUri;
		if (uri.endsWith("/")) {
			if (path.startsWith("/")) 
				childUri = uri + path.substring(1);	
			else
				childUri = uri + path;	
		}
		else {
			if (path.startsWith("/")) 
				childUri = uri + path;	
			else
				childUri = uri + "/" + path;
		}
		
		WebTarget child = new WebTarget(apiClient, childUri);

		//The child inherits a copy of the parent's filters
		if (filters != null) {
			// Because of the copy, filters added to the child later do not reach the parent, and
			// filters added to the parent later do not reach the child.
			child.filters = new ArrayList<HttpInvocationFilter>(filters.size());
			child.filters.addAll(filters);
		}

		return child;
	}
	
	public void addFilter(HttpInvocationFilter filter) {
		if (filters == null) {
			filters = new ArrayList<HttpInvocationFilter>();
		}
		filters.add(filter);
	}

	public String getUri() {
		return uri;
	}
	
	public HttpInvocation request() {
		return new HttpInvocation(this);
	}

	@Override
	public String toString() {
		return "WebTarget[" + uri + "]";
	}
	
	SpritzApiClient getApiClient() {
		return apiClient;
	}
	
	/**
	 * Null until addFilter is first called.
	 */
	List<HttpInvocationFilter> getFilters() {
		return filters;
	}
}
