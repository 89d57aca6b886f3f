package app.core.db.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the web API takes them: ISO 8601 in UTC, e.g. 2024-03-01T18:30:00.000+00:00.
 */
public final class DateFormatter {

    /** A new formatter each call (SimpleDateFormat is not thread safe); gives ...+0000. */
    public static DateFormat getFormatter() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Turns getFormatter()'s zone "+0000" into the API's "+00:00". */
    public static String toApiDate(String formatted) {
        return formatted.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
    }
}
