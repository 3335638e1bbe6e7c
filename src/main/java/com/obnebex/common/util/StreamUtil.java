/*
 * Closes input or output streams while swallowing IOException; each method returns true only when
 * the stream was non-null and closed without error, so callers may check or ignore the result.
 */
package com.obnebex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	public static boolean safelyClose(InputStream in) {
		boolean closed = false;
		if (in != null) {
			try {
				in.close();
				closed = true;
			} catch (IOException e) {
				closed = false;
			}
		}
		return closed;
	}

	public static boolean safelyClose(OutputStream out) {
		boolean closed = false;
		if (out != null) {
			try {
				out.close();
				closed = true;
			} catch (IOException e) {
				closed = false;
			}
		}
		return closed;
	}
}
