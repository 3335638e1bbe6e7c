/*
 * HTTP verbs a ClientRequest can carry; HttpInvocation's verb methods set GET, POST, PUT or
 * DELETE.
 */
package com.obnebex.api.client.http;

public enum HttpMethod
{
	HEAD,
	GET,
	POST,
	PUT,
	DELETE
}
