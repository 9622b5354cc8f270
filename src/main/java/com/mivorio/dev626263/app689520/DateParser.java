/*
 * Tries each feed date pattern in turn and returns the first parse that succeeds.
 */
package com.mivorio.dev626263.app689520;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds (RFC 822, as RSS gives them, or ISO 8601). */
public class DateParser {
    /**
     * Order matters: SimpleDateFormat.parse accepts a matching prefix, so the date-only form must
     * stay last or "2020-01-05T10:00:00+01:00" would parse as midnight.
     */
    private static final String[] FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    // Returns null when the text is no date in these forms.
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        for (final String format : FORMATS) {
            try {
                // Locale.US lets English day and month names parse on any device.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            }
            catch (ParseException ex) {
                // Tries the next form.
            }
        }
        return null;
    }
}
