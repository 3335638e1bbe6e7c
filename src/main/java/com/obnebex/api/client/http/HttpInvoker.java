/*
 * Performs the actual HTTP exchange for a prepared request and returns its response;
 * HttpInvocation calls it as the final step of each chain.
 */
package com.obnebex.api.client.http;

public interface HttpInvoker
{
	ClientResponse invoke(ClientRequest request);
}
