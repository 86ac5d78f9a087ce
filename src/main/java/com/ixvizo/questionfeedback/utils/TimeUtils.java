/*
 * Formats Calendars into the fixed patterns used by the feedback form, the server and the logs,
 * and gives the time now or five minutes ago.
 */
package com.ixvizo.questionfeedback.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

    /** Shown in the form. */
    public static String calendarToString(Calendar calendar) {
        return format("yyyy-MM-dd HH:mm", calendar);
    }

    /** Sent to the server and used for log file names. */
    public static String calendarToString2(Calendar calendar) {
        return format("yyyy-MM-dd HH:mm:ss", calendar);
    }

    /** Log line time stamps. */
    public static String calendarToStringSSS(Calendar calendar) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", calendar);
    }

    public static String calendarToStringYYYYMMDD(Calendar calendar) {
        return format("yyyyMMdd", calendar);
    }

    public static Calendar getCurrentTime() {
        return Calendar.getInstance();
    }

    /**
     * add rolls over hours and days: 00:02 on the 5th gives 23:57 on the 4th.
     */
    public static Calendar getCurrentTimeLessFiveMin() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -5);
        return calendar;
    }

    private static String format(String pattern, Calendar calendar) {
        // A new SimpleDateFormat per call, since the class is not thread-safe; Locale.US keeps
        // ASCII digits whatever the device language. Only the calendar's instant is used, shown in
        // the default time zone, not the calendar's own zone.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }
}
