/*
 * Record of one parsed word, fixed except for its multiplier, whose flags are a bit set read as
 * booleans or converted to and from delimited name strings. parseFlagString and getFlagString use
 * the same three names, written in the order paragraphStart, sentenceStart, bold, and toString
 * builds a readable form once and caches it.
 */
package com.obnebex.engine;

/**
 * A parsed input word together with its ORP offset, timing multiplier,
 * character position in the source text and flags.
 */
public class TimedWord {

	/**
	 * Distinct powers of two so flags combine with OR; FLAG_MASK is 7, all three set.
	 */
	public static final int FLAG_SENTENCE_START = 1;
	public static final int FLAG_BOLD = 2;
	public static final int FLAG_PARAGRAPH_START = 4;
	public static final int FLAG_MASK = FLAG_SENTENCE_START | FLAG_BOLD | FLAG_PARAGRAPH_START;

	private String toString;
	private final String word;
	private final int orp;
	private int multiplier;
	private final int position;
	private final int flags;

	/**
	 * Unknown names are ignored, and delim is a regular expression as String.split takes it;
	 * "sentenceStart,bold" with "," gives 1 | 2 = 3.
	 */
	public static int parseFlagString(String theFlags, String delim) {

		int combinedFlags = 0;

		String[] flagArray = theFlags.split(delim);
		for (String flag : flagArray) {
			if (flag.equals("paragraphStart")) {
				combinedFlags |= FLAG_PARAGRAPH_START;
			} else if (flag.equals("sentenceStart")) {
				combinedFlags |= FLAG_SENTENCE_START;
			} else if (flag.equals("bold")) {
				combinedFlags |= FLAG_BOLD;
			}
		}
		return combinedFlags;
	}

	public TimedWord(String word, int orpOffset, int multiplier, int position, int flags) {

		this.word = word;
		this.orp = orpOffset;
		this.multiplier = multiplier;
		this.position = position;
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public String getFlagString(String delim) {

		StringBuilder buffer = new StringBuilder();
		appendFlagStrings(buffer, delim);
		String flagString;
		if (buffer.length() == 0) {
			flagString = "";
		} else {
			// Each appended name ends with delim, so dropping delim.length() characters removes
			// only the trailing one: flags 5 with ";" give "paragraphStart;sentenceStart".
			flagString = buffer.substring(0, buffer.length() - delim.length());
		}
		return flagString;
	}

	public int getMultiplier() {
		return multiplier;
	}

	protected void setMultiplier(int value) {
		this.multiplier = value;
	}

	public int getOrp() {
		return orp;
	}

	public int getPosition() {
		return position;
	}

	public String getWord() {
		return word;
	}

	public boolean isBold() {
		return (flags & FLAG_BOLD) != 0;
	}

	public boolean isParagraphStart() {
		return (flags & FLAG_PARAGRAPH_START) != 0;
	}

	public boolean isSentenceStart() {
		return (flags & FLAG_SENTENCE_START) != 0;
	}

	@Override
	public String toString() {

		// Built on the first call and reused afterwards; the multiplier shown is its value at that
		// moment.
		if (toString == null) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("{\"");
			buffer.append(word);
			buffer.append("\", ");
			buffer.append(position);
			buffer.append(", ");
			buffer.append(orp);
			buffer.append(", ");
			buffer.append(multiplier);
			buffer.append(", ");
			if (isParagraphStart()) buffer.append("paragraphStart, ");
			if (isSentenceStart()) buffer.append("sentenceStart, ");
			if (isBold()) buffer.append("bold, ");
			// Removes the last ", ", whether it follows a flag name or the multiplier, giving for
			// example {"word", 12, 3, 2, bold}.
			buffer.delete(buffer.length() - 2, buffer.length());
			buffer.append("}");
			toString = buffer.toString();
		}
		return toString;
	}

	private void appendFlagStrings(StringBuilder buffer, String delim) {

		if (isParagraphStart()) {
			buffer.append("paragraphStart");
			buffer.append(delim);
		}
		if (isSentenceStart()) {
			buffer.append("sentenceStart");
			buffer.append(delim);
		}
		if (isBold()) {
			buffer.append("bold");
			buffer.append(delim);
		}
	}
}
