/*
 * Formats durations, dates and times for display. formatDuration works in whole seconds, dropping
 * any remainder of milliseconds. formatTime and formatDate follow the device's locale and 12- or
 * 24-hour setting read from the context but show the instant in the zone passed in; format joins
 * the two with a space. isSameDay, by contrast, compares in the device's default time zone.
 */
package util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates, times and durations as the lists show them. */
public final class DateFormatter {
    private DateFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long millis) {
        // Example: 3,725,000 ms is 3725 s, so h is 1, m is 2, s is 5 and the text is "1:02:05";
        // 65,000 ms gives "1:05".
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Two dates match when year and day of year are equal in the default zone, so times on either
     * side of local midnight differ even if only minutes apart.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat f = android.text.format.DateFormat.getTimeFormat(context);
        f.setTimeZone(zone);
        return f.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat f = android.text.format.DateFormat.getDateFormat(context);
        f.setTimeZone(zone);
        return f.format(date);
    }

    /** Date and time. */
    public static String format(Context context, Date date, TimeZone zone) {
        return formatDate(context, date, zone) + " " + formatTime(context, date, zone);
    }
}
