/*
 * An entity that can report its body length in bytes before the body is streamed.
 */
package com.obnebex.api.client.http;

public interface KnownLengthEntity extends Entity
{
	int getContentLength();
}
