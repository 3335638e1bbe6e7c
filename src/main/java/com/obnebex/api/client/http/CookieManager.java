package com.obnebex.api.client.http;

import java.util.List;
import java.util.Map;

/**
 * Interface used to implement the storage and retrieval of cookies.
 */
public interface CookieManager
{
	/**
	 * Add the appropriate cookie(s) to the headers.
	 *
	 * @param url     The URL being invoked.
	 * @param headers The existing headers.  Any cookies that should be passed along
	 *                to the endpoint should be added as <tt>Cookie</tt> headers.  Note
	 *                that there could be zero or more cookie headers.
	 */
	void get(String url, Map<String, List<String>> headers);

	/**
	 * Store the cookie(s) that were returned in a response.
	 *
	 * @param url     The URL that returned the response.
	 * @param headers The response headers.  There will normally be one or more <tt>Set-Cookie</tt>
	 *                headers in this collection.  One or more of those should normally be stored by
	 *                the implementation.
	 */
	void put(String url, Map<String, List<String>> headers);
}
