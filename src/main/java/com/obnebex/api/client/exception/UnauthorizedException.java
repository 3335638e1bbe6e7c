package com.obnebex.api.client.exception;

import com.obnebex.api.common.APIException;

import java.net.HttpURLConnection;

/**
 * Always carries status 401, whatever message or cause is given.
 */
public class UnauthorizedException extends APIException
{
	private static final long serialVersionUID = 2905735461638209270L;

	public UnauthorizedException(String message, Throwable cause) {
		super(HttpURLConnection.HTTP_UNAUTHORIZED, message, cause);
	}
}
