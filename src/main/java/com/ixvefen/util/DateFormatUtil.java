/*
 * Converts between millisecond times, Unix seconds and Date, and renders seconds-based timestamps
 * as text with SimpleDateFormat. Patterns are either fixed or taken from the date_format,
 * time_format and time_format2 resources. A new formatter is built on every call, in the device's
 * default time zone unless set otherwise. The GMT-named variants format the instant in UTC, parse
 * that text back as local time and format it again, so the result shows the UTC wall-clock reading
 * instead of the local one.
 */
package com.ixvefen.util;

import android.content.Context;

import com.ixvefen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatUtil {
    public static final int MILISEC_IN_SEC = 1000;

    public static int dateToInt(Date date) {
        return longToInt(date.getTime());
    }

    /**
     * Integer division truncates toward zero, e.g. 1,999 ms gives 1 s, and the int cast keeps only
     * the low 32 bits once the seconds exceed Integer.MAX_VALUE.
     */
    public static int longToInt(long longMiliSeconds) {
        return (int) (longMiliSeconds / MILISEC_IN_SEC);
    }

    // time (13:55) for a moment of today, otherwise the date
    public static String formatTimeOrDate(Context context, int secondsFromEpoch) {
        // Widening to long before multiplying is needed, because 2,000,000,000 * 1000 would
        // overflow int arithmetic.
        Date date = new Date(((long) secondsFromEpoch) * 1000);
        Calendar dateCal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();
        dateCal.setTime(date);

        String res;
        // Both calendars use the default zone. Only a moment on the same year and day of year as
        // now shows as a time; any other day, past or future, shows as a date.
        if (dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                dateCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)) {
            res = formatTime(context, date);
        } else {
            res = formatDate(context, date);
        }
        return res;
    }

    // 01:55 PM or AM
    public static String formatTimeToFullTimeWithSeconds(long time) {
        Date date = new Date(time * 1000);
        // hh is the 1-12 hour and a adds the AM/PM marker, e.g. 13:55 local renders as 01:55 PM.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    // 01:55, 12-hour clock without AM/PM
    public static String formatTimeToFullTime(long time) {
        // No zone is set, so SimpleDateFormat uses the default zone; output runs from 01 to 12
        // with no AM/PM marker.
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");
        return format.format(date);
    }

    /**
     * Worked example with time 0 in a UTC+2 zone: the UTC text is 12:00 (hour 0 in 1-12 form), and
     * parsing it as local and formatting it again returns 12:00, whereas the local reading would
     * be 02:00.
     */
    public static String formatTimeToFullTimeGMT(long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat formatGMT = new SimpleDateFormat("hh:mm");
        formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatGMT.format(date);

        SimpleDateFormat formatLocal = new SimpleDateFormat("hh:mm");
        formatLocal.setTimeZone(TimeZone.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = formatLocal.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatLocal.format(parsedDate);
    }

    // Tue, Wed, Thu...
    public static String formatTimeToWeekDay(long time) {
        Date date = new Date(time * 1000);
        // E gives the abbreviated weekday name in the default locale and zone.
        SimpleDateFormat format = new SimpleDateFormat("E");
        return format.format(date);
    }

    public static String formatTimeToWeekDayGMT(long time) {
        Date date = new Date(time * 1000);
        // Same round trip as formatTimeToFullTimeGMT, applied to the abbreviated weekday name.
        SimpleDateFormat formatGMT = new SimpleDateFormat("E");
        formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatGMT.format(date);

        SimpleDateFormat formatLocal = new SimpleDateFormat("E");
        formatLocal.setTimeZone(TimeZone.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = formatLocal.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatLocal.format(parsedDate);
    }

    public static Date formatTime(long time) {
        Date date = new Date(time * 1000);
        // No zone is set on this formatter, so both it and formatLocal use the default zone.
        SimpleDateFormat formatGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatGMT.format(date);
        SimpleDateFormat formatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatLocal.setTimeZone(TimeZone.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = formatLocal.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static Date formatTimeGMT(long time) {
        // Yields a Date whose local reading equals the UTC reading: with time 0 in a UTC+2 zone,
        // the text 1970-01-01 00:00:00 parsed locally is the instant -7,200,000 ms.
        Date date = new Date(time * 1000);
        SimpleDateFormat formatGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatGMT.format(date);
        SimpleDateFormat formatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatLocal.setTimeZone(TimeZone.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = formatLocal.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static String formatTimeToDay(long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("d");
        return format.format(date);
    }

    public static String formatTimeToDayGMT(long time) {
        Date date = new Date(time * 1000);

        // Day of month as seen in UTC, without a leading zero, e.g. 5 rather than 05.
        SimpleDateFormat formatGMT = new SimpleDateFormat("d");
        formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatGMT.format(date);

        SimpleDateFormat formatLocal = new SimpleDateFormat("d");
        formatLocal.setTimeZone(TimeZone.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = formatLocal.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatLocal.format(parsedDate);
    }

    public static String formatTimeToMonth(long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("MMMM");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatTimeToMonthNumber(long time) {
        Date date = new Date(time * 1000);
        // Two-digit, zero-padded month number, e.g. 03 for March.
        SimpleDateFormat format = new SimpleDateFormat("MM");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatTimeToYear(long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatTimeAndDate(Context context, long time) {
        Date date = new Date(time * 1000);
        //TODO add  formatter with GMT
        String formatString = String.format("%1$s  %2$s", context.getString(R.string.date_format), context.getString(R.string.time_format));
        return formatDate(formatString, date);
    }

    public static String formatFullDate(Context context, long time) {
        Date date = new Date(time * 1000);
        //TODO add  formatter with GMT
        SimpleDateFormat format = new SimpleDateFormat("EE dd/MM/yyyy");
        return format.format(date);
    }

    public static String formatFullDateGMT(Context context, long time) {
        Date date = new Date(time * 1000);
        // UTC reading of weekday and date, carried into local time by the same parse-and-reformat
        // round trip.
        SimpleDateFormat formatGMT = new SimpleDateFormat("EE dd/MM/yyyy");
        formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = formatGMT.format(date);

        SimpleDateFormat formatLocal = new SimpleDateFormat("EE dd/MM/yyyy");
        formatLocal.setTimeZone(TimeZone.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = formatLocal.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatLocal.format(parsedDate);
    }

    /**
     * @param context object of class {@link Context}
     * @param date    in java.util.Date format
     * @return date in string format in application date format
     */
    public static String formatDate(Context context, Date date) {
        return formatDate(context.getString(R.string.date_format), date);
    }

    /**
     * @param context object of class {@link Context}
     * @param time    in seconds in UNIX format
     * @return date in string format in application date format
     */
    public static String formatDate(Context context, long time) {
        // time is Unix seconds, multiplied by 1000 for Date.
        String formatStr = context.getString(R.string.date_format);
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * @param context object of class {@link Context}
     * @param date    in java.util.Date format
     * @return time in string format in application time format
     */
    public static String formatTime(Context context, Date date) {
        return formatDate(context.getString(R.string.time_format), date);
    }

    /**
     * @param context object of class {@link Context}
     * @param time    in seconds in UNIX format
     * @return time in string format in application time format
     */
    public static String formatTime(Context context, long time) {
        return formatDate(context.getString(R.string.time_format), time);
    }

    /**
     * @param context object of class {@link Context}
     * @param time    in seconds in UNIX format
     * @return time in string format in application time format
     */
    public static String formatTime2(Context context, long time) {
        // Same as formatTime(Context, long) but with the time_format2 pattern.
        return formatDate(context.getString(R.string.time_format2), time);
    }

    /**
     * Overloads for a Date or for Unix seconds; callers choose the pattern, and every result is in
     * the default zone.
     */
    private static String formatDate(String formatString, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    private static String formatDate(String formatString, long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * Inputs are seconds; the result is true only for a duration strictly between 85,800 and
     * 87,000 seconds, a day plus or minus ten minutes. For example 86,400 gives true and 90,000
     * gives false, while an end before the start gives a negative duration and false.
     */
    public static boolean isAboveOneDay(long start, long end) {
        final int dayInSecondsMinusTenMinutes = (24 * 3600) - 600;
        final int dayInSecondsPlusTenMinutes = (24 * 3600) + 600;
        long duration = end - start;
        return ((duration > dayInSecondsMinusTenMinutes) && (duration < dayInSecondsPlusTenMinutes));
    }

}
