/*
 * Converts an HttpException thrown further down the filter chain into a more specific APIException
 * when the status and body allow it. A 500 whose JSON body has "code" becomes an APIException with
 * that code and message. A 401 becomes UnauthorizedException using any JSON "error_description",
 * and a 403 becomes AccessDeniedException. Any other case rethrows the original exception
 * unchanged.
 */
package com.obnebex.api.client.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnebex.api.client.exception.AccessDeniedException;
import com.obnebex.api.client.exception.UnauthorizedException;
import com.obnebex.api.common.APIException;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter which converts an HTTP status and response entity to an APIException instance.
 */
public class ExceptionMappingFilter implements HttpInvocationFilter
{
	private static final Logger logger = LoggerFactory.getLogger(ExceptionMappingFilter.class);

	/**
	 * Used only to parse error bodies into a JSON tree.
	 */
	private ObjectMapper mapper;

	public ExceptionMappingFilter(ObjectMapper mapper)
	{
		this.mapper = mapper;
	}

	@Override
	public ClientResponse handle(ClientRequest request, FilterChain filterChain)
	{
		try
		{
			// Responses that return normally pass through untouched; only HttpException is
			// intercepted.
			return filterChain.next(request);
		}
		catch (HttpException e)
		{
			APIException mapped = mapException(e);

			if (mapped == null)
			{
				// No mapping applies, so the original exception and its response propagate.
				throw e;
			}

			throw mapped;
		}
	}

	/**
	 * Returns null when the exception has no response or the status and body match none of the
	 * handled cases.
	 */
	protected APIException mapException(HttpException exception)
	{
		APIException mapped;

		if (exception.getResponse() == null)
		{
			mapped = null;
		}
		else
		{
			ClientResponse response = exception.getResponse();

			if (response.getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR)
			{
				JsonNode jsonError = tryJsonParse(response);

				// A 500 without a parseable JSON body is only logged as text and left unmapped.
				if (jsonError == null)
				{
					String errorMessage = tryStringDecode(response);

					if (errorMessage != null)
					{
						logger.error(errorMessage);
					}

					mapped = null;
				}
				else if (jsonError.has("code"))
				{
					// For example, {"code":1042,"message":"bad"} gives APIException(1042, "bad");
					// a missing "message" gives an empty one.
					int    code = jsonError.get("code").asInt();
					String message;

					if (jsonError.has("message"))
					{
						message = jsonError.get("message").asText();
					}
					else
					{
						message = "";
					}

					mapped = new APIException(code, message);
				}
				else
				{
					logger.error("Unable to map JSON server response to APIException");
					mapped = null;
				}
			}
			else if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				JsonNode jsonError = tryJsonParse(response);
				String   message = null;

				if (jsonError != null && jsonError.has("error_description"))
				{
					message = jsonError.get("error_description").asText();
				}

				if (message == null)
				{
					// Used when the body is not JSON or has no "error_description".
					message = "The HTTP request failed with status 401 UNAUTHORIZED";
				}

				mapped = new UnauthorizedException(message, exception);
			}
			else if (response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN)
			{
				mapped = new AccessDeniedException("The HTTP request failed with status 403 FORBIDDEN", exception);
			}
			else
			{
				mapped = null;
			}
		}

		return mapped;
	}

	private JsonNode tryJsonParse(ClientResponse response)
	{
		JsonNode jsonError;

		// Parsing happens only for a whole-string, case-insensitive JSON content type match and a
		// raw byte-array entity. "application/json;charset=UTF-8" matches through the alias. Parse
		// errors are logged and yield null.
		if (MediaType.APPLICATION_JSON.compatibleWith(response.getContentType()) &&
			response.getEntity() != null)
		{
			if (response.getEntity() instanceof byte[])
			{
				try
				{
					jsonError = mapper.readTree((byte[])response.getEntity());
				}
				catch (Exception e)
				{
					logger.error("Exception while deserializing error response", e);
					jsonError = null;
				}
			}
			else
			{
				jsonError = null;
			}
		}
		else
		{
			jsonError = null;
		}

		return jsonError;
	}

	private String tryStringDecode(ClientResponse response)
	{
		String responseString = null;

		try
		{
			// A null or non-byte-array entity makes this throw, which is caught, so the method
			// returns null.
			responseString = new String((byte[])response.getEntity(), "UTF-8");
		}
		catch (Exception e)
		{
			// Really only need this for logging sanity.
		}

		return responseString;
	}
}
