/*
 * An APIException whose status is always fixed at 403 (forbidden), so callers pass only a message
 * and, optionally, the underlying cause.
 */
package com.obnebex.api.client.exception;

import com.obnebex.api.common.APIException;

import java.net.HttpURLConnection;

public class AccessDeniedException extends APIException
{
	private static final long serialVersionUID = -6790200124159806734L;

	public AccessDeniedException(String message) {
		super(HttpURLConnection.HTTP_FORBIDDEN, message);
	}
	public AccessDeniedException(String message, Throwable cause) {
		super(HttpURLConnection.HTTP_FORBIDDEN, message, cause);
	}
}
