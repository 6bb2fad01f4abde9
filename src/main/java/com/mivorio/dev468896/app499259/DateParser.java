/*
 * Tries a fixed list of RFC 822 layouts in order and returns the first date that consumes the
 * whole text, or null when none does.
 */
package com.mivorio.dev468896.app499259;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC 822 dates of feeds (an episode's pubDate).
 */
public final class DateParser {
    // Day of week and seconds are optional in RFC 822; "yy" also reads four-digit years as they are.
    private static final String[] PATTERNS = {
            "EEE, d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm:ss z",
            "EEE, d MMM yy HH:mm z",
            "d MMM yy HH:mm z",
    };

    private DateParser() {
    }

    /**
     * @return the date, or null when the text is no RFC 822 date
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A new format per pattern, since SimpleDateFormat is not thread-safe; Locale.US keeps
            // English day and month names matching.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as 32 Jan instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // Text with trailing words, e.g. "Mon, 1 Jan 24 10:20:30 GMT extra", parses but stops
            // before " extra", so it is rejected.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
