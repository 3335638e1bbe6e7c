package com.obnebex.api.client.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlConnectionInvoker implements HttpInvoker {
	/**
	 * Retries happen while attempt <= MAX_ATTEMPTS, so a value of 2 allows up to 3 connections.
	 * Attempts 1 and 2 may retry, and a failure on attempt 3 throws.
	 */
	private static final int MAX_ATTEMPTS = 2;
	private static final Logger logger = LoggerFactory.getLogger(UrlConnectionInvoker.class);

	@Override
	public ClientResponse invoke(ClientRequest request) {
		HttpURLConnection connection = null;
		int status = -1;
		String statusMessage = null;
		String contentType = null;
		InputStream in = null;
		
		if (logger.isInfoEnabled())
			logger.info("Preparing: " + request.getMethod() + " " + request.getCompleteUri());

		boolean run = true;
		// The loop ends only when run is false or an exception is thrown. Each retry builds a new
		// connection.
		for (int attempt = 1; run; ++attempt) {
			//Attempt to be a good API user
			//Retry connections that we believe the API server simply killed
			
			//Always build a new connection. The values we set after "connect" is too late.
			//Most values will just be reloaded from the previous, but some cannot be updated post-connect, like the mode
			//This mechanism also allows us to reset output streams used by rewindable entities.
			connection = createConnection(request);
			
			//Connect	
			if (logger.isInfoEnabled())
				logger.info("Connecting: " + connection.getURL());
			// EOFException and ConnectException are both IOExceptions. An EOF while reading the
			// response is caught by the inner handler and retried. An EOF while connecting or
			// sending reaches the IOException handler below and fails unless it reads "Broken
			// pipe".
			try {
				connection.connect();
				
				//Send the request entity
				if (connection.getDoOutput()) {
					if (logger.isInfoEnabled())
						logger.info("Sending: " + connection.getURL());
					OutputStream out = new BufferedOutputStream(connection.getOutputStream());		//Perhaps it's up to the client-request implementation to manage these buffers optimally?
					try {
						// Each attempt calls entity.getInputStream() again, and writeRequestEntity
						// closes it. A retry resends the body only if the entity hands out a fresh
						// stream each time.
						writeRequestEntity(request.getEntity(), out);
					}
					finally {
						close(out);
					}
				}
				
				//Extract the response entity
				try {
					if (logger.isInfoEnabled())
						logger.info("Receiving: " + connection.getURL());
					status = connection.getResponseCode();			//This extracts the response
					statusMessage = connection.getResponseMessage();
					contentType = connection.getContentType();
					if (isValidHttpResponse(status)) {
						if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
							//304 Not Modified carries no body
							in = null;
						}
						else {
							in = new BufferedInputStream(connection.getInputStream());		//Perhaps it's up to the client-response implementation to manage these buffers optimally?
						}
					}
					else {
						in = new BufferedInputStream(connection.getErrorStream());
					}

					//If we have arrived here, we haven't thrown an exception
					run = false;
				}
				catch (EOFException e) {
					connection.disconnect();
					if (attempt > MAX_ATTEMPTS) {
						logger.error("EOFException on attempt " + attempt + ", failing request: " + connection.getURL());
						throw new HttpException("HTTP Request failed: EOF", e);
					}
					logger.warn("EOFException on attempt " + attempt + ", retrying: " + connection.getURL());
					run = true;
					continue;		//Allows retry of request
				}
			}
			catch (ConnectException e) {
				//An exception thrown while connecting. This gives us a broad hint that the server killed our connection, 
				//but broken pipe errors tend to be distinctly in the IOException below, so lets treat this like a custom error and move on.
				logger.error("ConnectException, failing request: " + connection.getURL());
				throw new HttpException("HTTP Request failed: Unable to connect", e);
			}
			catch (IOException e) {
				// Only IOExceptions whose message contains "Broken pipe" are retried. The null
				// check is needed because some IOExceptions carry no message, and those fail at
				// once.
				if (e.getMessage() == null || !e.getMessage().contains("Broken pipe")) {
					logger.error("IOException, failing request: " + connection.getURL(), e);
					throw new HttpException("HTTP Request failed: IO Error", e);
				}
				if (attempt > MAX_ATTEMPTS) {
					logger.error("Broken pipe on attempt " + attempt + ", failing request: " + connection.getURL());
					throw new HttpException("HTTP Request failed: IO Error", e);
				}
				logger.warn("Broken pipe on attempt " + attempt + ", retrying: " + connection.getURL());
				connection.disconnect();
				run = true;
				continue;	//Allows retry of request
			}
		}
		
		ClientResponse response = new HttpURLConnectionClientResponse(connection, status, contentType, in);
		
		// On success the stream is handed over unread, and the caller must close it; release()
		// logs a leak otherwise. On error the body is read fully into a byte[], the stream is
		// closed, and the response travels inside the HttpException.
		if (isValidHttpResponse(status)) {
			response.setEntity(in);
			return response;
		}
		else {
			try {
				byte[] responseBody = readResponseEntity(in);
				response.setEntity(responseBody);
			}
			catch (IOException e) {
				//The error body is best effort only
			}
			throw new HttpException("HTTP Request Failed: " + status + " - " + statusMessage, response);
		}
	}
	
	private HttpURLConnection createConnection(ClientRequest request) {
		String uri = request.getCompleteUri();
		URL url;
		try {
			url = new URL(uri);
		}
		catch (MalformedURLException e) {
			throw new HttpException("Malformed URL", e);
		}
		
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(request.getMethod().name());
			connection.setDoInput(true);
			
			// Only POST and PUT send a body. An entity on any other method is ignored.
			if ((request.getMethod() == HttpMethod.POST) || (request.getMethod() == HttpMethod.PUT)) {
				setupRequestEntity(connection, request);
			}
			
			for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
				for (String value : entry.getValue()) {
					connection.addRequestProperty(entry.getKey(), value);
				}
			}
			
			return connection;
		}
		catch (IOException e) {
			throw new HttpException("Unable to prepare HttpURLConnection", e);
		}
	}
	
	private void setupRequestEntity(HttpURLConnection connection, ClientRequest request) {
		Entity entity = request.getEntity();
		if (entity == null) {
			logger.warn(request.getMethod().name() + " request with no entity");
		}
		else {
			connection.setDoOutput(true);
			// Request headers are added afterwards with addRequestProperty. A Content-Type among
			// them becomes an extra value and does not replace this one.
			connection.addRequestProperty("Content-Type", entity.getContentType());
			if (entity instanceof KnownLengthEntity) {
				int contentLength = ((KnownLengthEntity)entity).getContentLength();

				if (logger.isInfoEnabled())
					logger.info("Setting up fixed length request: " + contentLength + " bytes");
				
				// Exactly contentLength bytes must be written. The connection rejects more or
				// fewer with an IOException.
				connection.setFixedLengthStreamingMode(contentLength);
			}
			else {
				if (logger.isInfoEnabled())
					logger.info("Setting up variable length request with chunked encoding");
				// A chunk length of 0 selects the connection's default chunk size.
				connection.setChunkedStreamingMode(0);	//Allow default
			}
		}
	}
	
	private void writeRequestEntity(Entity entity, OutputStream out) throws IOException {
		byte[] buffer = new byte[5120];		//5kb
		InputStream in = entity.getInputStream();
		int sent = 0;
		try {

			for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
			    out.write(buffer, 0, length);
			    sent += length;
			}
			out.flush();
			if (logger.isInfoEnabled())
				logger.info("Wrote " + sent + " bytes");
		}
		finally {
			close(in);
		}
	}
	
	private byte[] readResponseEntity(InputStream in) throws IOException {
		byte[] buffer = new byte[5120];		//5kb
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
			    out.write(buffer, 0, length);
			}
		}
		finally {
			close(in);
		}
		return out.toByteArray();
	}
	
	private void close(InputStream in) {
		if (in != null) {
			try { in.close(); } catch (IOException e){}
		}
	}
	
	private void close(OutputStream out) {
		if (out != null) {
			try {	//flush should actually occur inside of close, but it never hurts to be safe
				out.flush();
				out.close();
			}
			catch (IOException e){}
		}
	}
	
	/**
	 * Success means 200-208, 226 or 304. Every other code, including 1xx and other 3xx, takes the
	 * error path.
	 */
	private boolean isValidHttpResponse(int statusCode) {
		//Any "normal" HTTP response. Normally if we have a "client" or "server" error, we return with an exception.
		return ((statusCode >= 200) && (statusCode <= 208) || (statusCode == 226)) || (statusCode == 304);
	}
	
	private static class HttpURLConnectionClientResponse extends ClientResponse {
		private HttpURLConnection connection;
		private int responseCode;
		private String contentType;
		private InputStream in;
		
		public HttpURLConnectionClientResponse(HttpURLConnection connection, int responseCode, String contentType, InputStream in) {
			this.connection = connection;
			this.responseCode = responseCode;
			this.contentType = contentType;
			this.in = in;
		}

		@Override
		public int getStatus() {
			return responseCode;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public Map<String, List<String>> getHeaders() {
			return connection.getHeaderFields();
		}
		
		/**
		 * Logs whether the entity stream has been closed, then releases the response.
		 */
		@Override
		public void release() {
			// The closed-stream check only runs when info logging is on. A null stream, as on 304,
			// counts as closed.
			if (logger.isInfoEnabled()) {
				boolean inputClosed;
				if (in == null) {
					inputClosed = true;
				}
				else {
					try {
						in.available();		//Forces IOException on closed stream
						inputClosed = false;
					}
					catch (IOException e) {
						inputClosed = true;
					}
				}
				if (inputClosed) 
					logger.info("Completed: " + connection.getURL());
				else
					logger.info("Completed, but leaked InputStream: " + connection.getURL());
			}

			super.release();
		}
	}
}
