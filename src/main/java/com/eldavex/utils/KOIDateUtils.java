/*
 * Turns the date part of an ISO date or timestamp into a US-English display date.
 */
package com.eldavex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class KOIDateUtils {

    /** An ISO date ("2017-03-04" or "2017-03-04T19:00:00Z") as a display date ("Mar 4, 2017"). */
    public static String convertDate(String date) {
        // Input shorter than the ten characters of yyyy-MM-dd is returned unchanged, and null
        // becomes an empty string.
        if (date == null || date.length() < 10) {
            return date == null ? "" : date;
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects out-of-range parts such as month 13, and that input
            // comes back unchanged.
            in.setLenient(false);
            return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(in.parse(date.substring(0, 10)));
        } catch (ParseException e) {
            return date;
        }
    }
}
