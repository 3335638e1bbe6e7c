package com.brirevik.android.util;

import android.os.Parcel;

import com.obnebex.common.util.LocaleUtil;

import java.util.Locale;

/**
 * Parcel helpers for values the Parcel class does not write directly. Null passes through both ways.
 */
public class ParcelUtil {

    /**
     * Reads back what localeToString wrote, e.g. "en_US".
     */
    public static Locale localeFromString(String localeString) {
        return LocaleUtil.parseLocale(localeString);
    }

    public static String localeToString(Locale locale) {
        return locale == null ? null : locale.toString();
    }

    /**
     * Reads the length-prefixed array written by writeByteArray.
     */
    public static byte[] readByteArray(Parcel source) {
        return source.createByteArray();
    }

    public static void writeByteArray(byte[] data, Parcel dest) {
        dest.writeByteArray(data);
    }
}
