package com.obnebex.api.client.http;

/**
 * A failed HTTP request. When the server answered, the response (status, content type and body
 * bytes) is kept.
 */
public class HttpException extends RuntimeException
{
	private static final long serialVersionUID = -3320461652306127946L;

	private ClientResponse response;

	public HttpException(String message)
	{
		super(message);
	}

	public HttpException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public HttpException(String message, ClientResponse response)
	{
		super(message);
		this.response = response;
	}

	/**
	 * Null when no response was received.
	 */
	public ClientResponse getResponse()
	{
		return response;
	}
}
