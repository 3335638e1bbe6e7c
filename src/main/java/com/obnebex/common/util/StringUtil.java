package com.obnebex.common.util;

import java.util.Set;

public class StringUtil {

	public static int countChar(char ch, String str) {
		return countChar(ch, str, str.length());
	}

	/**
	 * Counts occurrences of ch at indexes below limit; limit is exclusive. Example: 'a' in
	 * "banana" with limit 4 matches indexes 1 and 3, giving 2.
	 */
	public static int countChar(char ch, String str, int limit) {

		int count = 0;
		int pos = str.indexOf(ch, 0);
		while (pos != -1 && pos < limit && pos < str.length()) {
			count++;
			pos = str.indexOf(ch, pos + 1);
		}
		return count;
	}

	/**
	 * True when the last character is one of chars. An empty string gives false, and the loop stops
	 * at the first match.
	 */
	public static boolean endsWith(String str, char[] chars) {
		boolean isInList = false;
		if (str.length() > 0) {
			char lastChar = str.charAt(str.length() - 1);
			for (int i = 0; !isInList && i < chars.length; i++) {
				if (lastChar == chars[i]) {
					isInList = true;
				} else {
					isInList = false;
				}
			}
		}
		return isInList;
	}
	
	public static boolean endsWith(String str, Set<Character> chars) {
		boolean isInList;
		if (str.length() == 0) {
			isInList = false;
		} else {
			Character lastChar = str.charAt(str.length() - 1);
			isInList = chars.contains(lastChar);

		}
		return isInList;
	}

	/**
	 * True when the first character is one of chars; an empty string gives false.
	 */
	public static boolean startsWith(String str, char[] chars) {
		boolean isInList;
		if (str.length() == 0) {
			isInList = false;
		} else {
			char firstChar = str.charAt(0);
			isInList = false;
			for (int i = 0; !isInList && i < chars.length; i++) {
				if (firstChar == chars[i]) {
					isInList = true;
				} else {
					isInList = false;
				}
			}
		}
		return isInList;
	}

	public static boolean startsWith(String str, Set<Character> chars) {
		boolean isInList;
		if (str.length() == 0) {
			isInList = false;
		} else {
			Character firstChar = str.charAt(0);
			isInList = chars.contains(firstChar);

		}
		return isInList;
	}
}
