package com.obnebex.api.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Formats {

    /**
     * A new formatter on each call, since SimpleDateFormat is not thread-safe. Dates are written in
     * UTC, e.g. "2014-05-01T12:30:00.000Z".
     */
    public static DateFormat getISO8601DateFormatter() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
