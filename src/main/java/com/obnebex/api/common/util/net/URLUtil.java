/*
 * Static helpers for network work: formatting dates as ISO 8601 or RFC 1123 text, form-encoding
 * values as UTF-8, and fetching a URL's whole body into memory along with its content type. The
 * methods hold no state and do not call each other.
 */
package com.obnebex.api.common.util.net;

import com.obnebex.api.common.Formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class URLUtil {

	private static final Locale rfc1123Locale = Locale.US;

	public static String formatISO8601Date(Date date) {
		return Formats.getISO8601DateFormatter().format(date);
	}

	public static String formatRFC1123Date(Date date) {
		// A new formatter is built on each call, so no formatter instance is shared between
		// callers, and the US locale keeps day and month names in English.
		DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", rfc1123Locale);
		return dateFormat.format(date);
	}

	public static String urlEncode(String value) {
		String encoded;
		try {
			encoded = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this turns the checked
			// exception into an unchecked one.
			throw new RuntimeException("Unsupported encoding: UTF-8");
		}
		return encoded;
	}

	public static RetrievedContent retrieve(String urlString) throws MalformedURLException, IOException {
		
		URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.connect();
        InputStream in = connection.getInputStream();
        int contentLength = connection.getContentLength();
        String contentType = connection.getContentType();
        ByteArrayOutputStream out;
        // A length of -1 means the connection reported none; otherwise the buffer is presized to
        // the reported length so it need not grow while reading.
        if (contentLength == -1) {
        	out = new ByteArrayOutputStream();
        } else {
        	out = new ByteArrayOutputStream(contentLength);
        }
        byte[] buffer = new byte[5 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) { 
        	out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
        return new RetrievedContent(contentType, out.toByteArray());
	}
}
