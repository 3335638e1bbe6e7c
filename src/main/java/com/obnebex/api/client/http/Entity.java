/*
 * A request body, described by its MIME content type and a stream from which its bytes are read.
 */
package com.obnebex.api.client.http;

import java.io.InputStream;

public interface Entity
{
	String getContentType();

	InputStream getInputStream();
}
