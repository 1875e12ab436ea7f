package com.ixvefen.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.ixvefen.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Date helpers. Times passed in are milliseconds; times returned are seconds, the unit of
 * EventData.startDate.
 */
public class DateUtil {

    private static final int[] AVATARS = {R.drawable.default_avatar1, R.drawable.default_photo};
    private static final Random random = new Random();

    /**
     * month runs 1..12.
     */
    public static String getMonthName(int month) {
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    /**
     * day runs 0..6, Sunday first.
     */
    public static String getDayName(int day) {
        return new DateFormatSymbols().getWeekdays()[Calendar.SUNDAY + day];
    }

    /**
     * "5 minutes ago" style text for the time from then to now.
     */
    public static String getDifferenceInDates(Date then, Date now) {
        return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static long getSixHourAgoTime(long currentMillis) {
        return (currentMillis - 6 * DateUtils.HOUR_IN_MILLIS) / 1000;
    }

    /**
     * The first moment of the next month, in seconds.
     */
    public static long getEndingTimeOfMonth(long currentMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillis);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis() / 1000;
    }

    public static int getRandomAvatar() {
        return AVATARS[random.nextInt(AVATARS.length)];
    }

    /**
     * The beach picture for plans starting in June to August, otherwise the default one.
     * startDate is in seconds.
     */
    public static int getDefaultImage(Context context, long startDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate * 1000L);
        int month = calendar.get(Calendar.MONTH);
        return month >= Calendar.JUNE && month <= Calendar.AUGUST ? R.drawable.beach5 : R.drawable.default_image;
    }
}
