package com.brirevik.android;

import android.os.Parcelable;

import java.util.Locale;

/**
 * Interface for what can be used as content for the SDK.
 */
public interface SpritzSource extends Parcelable {
	/**
	 * get the contents
	 * @return The contents the SpritzSource was instantiated with
	 */
	public Object getContent();

	/**
	 * @return The content's locale
	 */
	public Locale getLocale();
}
