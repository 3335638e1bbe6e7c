/*
 * Turns an underscore-separated string into a Locale, using up to three parts as language, country
 * and variant, so "en_US" gives language en and country US; null gives null.
 */
package com.obnebex.common.util;

import java.util.Locale;

public class LocaleUtil {

	public static Locale parseLocale(String localeString) {
		
		Locale locale;
		if (localeString == null) {
			locale = null;
		} else {
			String[] parts = localeString.split("_");
			if (parts.length == 1) {
				locale = new Locale(parts[0]);
			} else if (parts.length == 2) {
				locale = new Locale(parts[0], parts[1]);
			} else {
				locale = new Locale(parts[0], parts[1], parts[2]);
			}
		}
		return locale;
	}
}
