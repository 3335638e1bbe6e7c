package com.brirevik.android.sdk.caching;

/**
 * This is a checked exception. The two-argument constructor keeps the underlying failure as its
 * cause.
 */
public class ContentLoadFailedException extends Exception {

	/**
	 * Creates an exception for failing to load content
	 */
	public ContentLoadFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an empty ContentLoadFailedException
	 */
	public ContentLoadFailedException() {
		
	}

}
