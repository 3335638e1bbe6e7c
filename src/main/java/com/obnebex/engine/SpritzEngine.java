/*
 * Engine contract: compute a word's ORP, parse a Reader into a SpritzText, optionally filling a
 * ParseContext.
 */
package com.obnebex.engine;

import java.io.Reader;
import java.util.Locale;

public interface SpritzEngine {

	int calculateORP(String word, Locale locale);

	SpritzText parse(Reader src, Locale locale);

	SpritzText parse(Reader src, Locale locale, ParseContext context);

	String getVersion();
}
