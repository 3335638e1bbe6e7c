/*
 * Converts a response body stream into a Java value after the rest of the filter chain has run. It
 * uses the Jackson mapper with either a class or a generic type reference, chosen at construction.
 * When a target type is set and the entity is an InputStream, handle swaps the entity for the
 * value that deserialize reads, and the stream is closed afterwards.
 */
package com.obnebex.api.client.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeMappingFilter implements HttpInvocationFilter {
	private static final Logger logger = LoggerFactory.getLogger(TypeMappingFilter.class); 
	private ObjectMapper mapper;
	/**
	 * At most one of responseType and responseClass is set by any constructor; with neither set,
	 * handle returns the response unchanged.
	 */
	private TypeReference<?> responseType;
	private Class<?> responseClass;
	
	public TypeMappingFilter(ObjectMapper mapper) {
		this.mapper = mapper;
	}
	
	public TypeMappingFilter(ObjectMapper mapper, Class<?> responseClass) {
		this.mapper = mapper;
		this.responseClass = responseClass;
	}

	public TypeMappingFilter(ObjectMapper mapper, TypeReference<?> responseType) {
		this.mapper = mapper;
		this.responseType = responseType;
	}

	@Override
	public ClientResponse handle(ClientRequest request, FilterChain filterChain) {
		// The chain runs before any mapping, so this filter works on the response produced by the
		// later filters and the invoker.
		ClientResponse response = filterChain.next(request);
		
		//If the response type has been identified, and the response has a body
		if ((responseClass != null || responseType != null) && (response.getEntity() != null)) {
			//If the actual response type is a stream, we'll convert that to the expected class
			if (response.getEntity() instanceof InputStream) {
				// The entity becomes the mapped value and the stream is closed, so later code must
				// not try to read it as a stream.
				response.setEntity(deserialize((InputStream) response.getEntity()));
			}
			else {
				if (logger.isDebugEnabled())
					logger.debug(request.getCompleteUri() + ": Don't know how to map response type of " + response.getEntity().getClass() + " (" + response.getContentType() + ")");
			}
		}
		
		return response;
	}
	
	private Object deserialize(InputStream input) {
		Object result;
		try {
			if (responseClass != null) {
				// byte[] bypasses Jackson: the body comes back as raw bytes rather than being
				// parsed as JSON.
				if (responseClass == byte[].class) {
					result = readBytes(input);
				}
				else {
					result = readObject(input, responseClass);
				}
			}
			else if (responseType != null) {
				result = readObject(input, responseType);
			}
			else {
				throw new HttpException("No response type specified");
			}
		}
		catch (IOException e) {
			// Jackson parse and mapping failures are already wrapped by readObject; this catches
			// the other read errors with the same message.
			throw new HttpException("Unable to deserialize " + (responseClass != null ? responseClass.getName() : String.valueOf(responseType)), e);
		}
		finally {
			// Closing here covers both success and failure, since readBytes leaves the stream
			// open.
			try { input.close(); } catch (IOException e){}
		}

		return result;
	}
	
	/**
	 * Read all bytes from unknown length stream.
	 * Note: This method does not close the given stream.
	 * 
	 * @param input		The stream to read from
	 * @return			A byte[] of all data read from the stream
	 * @throws			IOException
	 */
	private byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads up to 5120 bytes per call until -1, so a 12000-byte body could arrive as 5120,
		// 5120 and 1760.
		byte[] block = new byte[5 * 1024];
		int read;
		while ((read = input.read(block)) != -1) {
			buffer.write(block, 0, read);
		}
		
		return buffer.toByteArray();
	}

	private Object readObject(InputStream input, Class<?> responseClass) throws IOException {
        try {
			return mapper.readValue(input, responseClass);
		}
        catch (JsonParseException e) {
        	throw new HttpException("Unable to deserialize " + responseClass.getName(), e);
		}
        catch (JsonMappingException e) {
        	throw new HttpException("Unable to deserialize " + responseClass.getName(), e);
		}
	}

	private Object readObject(InputStream input, TypeReference<?> responseType) throws IOException {
        try {
			return mapper.readValue(input, responseType);
		}
        catch (JsonParseException e) {
        	throw new HttpException("Unable to deserialize " + responseType, e);
		}
        catch (JsonMappingException e) {
        	throw new HttpException("Unable to deserialize " + responseType, e);
		}
	}
}
