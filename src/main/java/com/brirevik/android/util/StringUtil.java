/*
 * Small string helpers that count one char, test the last char against a set, and hex-encode bytes
 * in lowercase.
 */
package com.brirevik.android.util;

public class StringUtil {

    public static int countChar(final char c, final String string) {
        return countChar(c, string, string.length());
    }


    public static int countChar(final char c, final String string, final int maxIndex) {
        int result = 0;

        // Counts only matches found before maxIndex. For 'a' in "banana" with maxIndex 4, it
        // counts hits at 1 and 3, stops at 5, and returns 2.
        for (int index = string.indexOf(c, 0); index != -1 && index < maxIndex && index < string.length(); ++result ) {
            index = string.indexOf(c, index + 1);
        }

        return result;
    }



    public static boolean endsWith(final String string, final char[] endChars) {

        // An empty string throws StringIndexOutOfBoundsException here, and an empty endChars gives
        // false.
        final char lastChar = string.charAt(string.length() - 1);
        boolean result = false;

        for(int index = 0; !result && index < endChars.length; ++index) {
            if(lastChar == endChars[index]) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }



    public static String hexEncode(final byte[] bytes) {
        final StringBuilder buffer = new StringBuilder(bytes.length * 2);

        for(int index = 0; index < bytes.length; ++index) {
            final int byteValue = bytes[index] & 0xff;
            // Pads each byte to two digits, so 0x0A becomes "0a" and not "a". The & 0xff maps
            // negative bytes to 128-255.
            if(byteValue < 0x10) {
                buffer.append('0');
            }

            buffer.append(Integer.toHexString(byteValue));
        }

        return buffer.toString();
    }

}
