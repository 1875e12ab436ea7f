/*
 * Describes a repeating event by a frequency code, a byDay flag and an until limit, and expands it
 * into upcoming occurrence times. nextThirtyDays takes the first occurrence in epoch seconds,
 * converts it to milliseconds and dispatches on frequency to a helper that walks forward from the
 * first step not before now, found by getStartTime, up to an end clipped by getStopTime. Every
 * helper divides its times back to seconds. Calendar arithmetic uses the device's default time
 * zone and locale through Calendar.getInstance.
 */
package com.ixvefen.data;

import com.ixvefen.parser.CalendarRepetitionParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class CalendarRepetition implements Serializable {
    /**
     * One of the Frequency codes; any other value makes nextThirtyDays return an empty list.
     */
    private int frequency;
    private boolean byDay;
    /**
     * Compared directly with millisecond times in getStopTime; 0 means no limit.
     */
    private long until;

    /**
     * Copies frequency, byDay and until from the instance CalendarRepetitionParser returns for the
     * string.
     */
    public CalendarRepetition(String stringRepetitions) {
        CalendarRepetitionParser parser = new CalendarRepetitionParser();
        CalendarRepetition parsed = parser.parse(stringRepetitions);
        frequency = parsed.frequency;
        byDay = parsed.byDay;
        until = parsed.until;
    }

    /**
     * until stays 0, so occurrences are limited only by the search window.
     */
    public CalendarRepetition(int frequency, boolean bDay) {
        this.frequency = frequency;
        this.byDay = bDay;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean getByDay() {
        return byDay;
    }

    public void setByDay(boolean bDay) {
        this.byDay = bDay;
    }

    public void setUntil(long time){
        until = time;
    }

    public long getUntil(){
        return until;
    }

    public ArrayList<Long> nextThirtyDays(long date) {
        // The window runs from now to 30 days later; 30 * 24 * 60 * 60 * 1000L is 2,592,000,000
        // ms, and the long literal keeps the product from overflowing int.
        long timeSpanStart = System.currentTimeMillis();
        long timeSpanStop = timeSpanStart + 30 * 24 * 60 * 60 * 1000L;
        ArrayList<Long> result = new ArrayList<Long>();
        // The input is in epoch seconds, and results are returned in seconds too.
        final long normalDate = date * 1000L;
        switch (frequency) {
            // ONE_TIME and unknown codes leave the list empty.
            case Frequency.ONE_TIME:
                break;
            case Frequency.DAILY:
                result = getDailyDates(normalDate, timeSpanStart, timeSpanStop);
                break;
            case Frequency.EVERY_WEEKDAY:
                result = getEveryWeekdayDates(normalDate, timeSpanStart, timeSpanStop);
                break;
            case Frequency.WEEKLY:
                result = getWeeklyDates(normalDate, timeSpanStart, timeSpanStop);
                break;
            case Frequency.MONTHLY:
                // monthly search uses a doubled time span
                result = getMonthlyDates(normalDate, timeSpanStart, getStopTime(until, timeSpanStop + 30 * 24 * 60 * 60 * 1000L));
                break;
            case Frequency.YEARLY:
                // Yearly and monthly clip their end here, while the daily, weekday and weekly
                // helpers clip inside themselves.
                result = getYearlyDates(normalDate, timeSpanStart, getStopTime(until, timeSpanStop));
                break;
        }
        return result;
    }

    /**
     * The occurrence in the current year is considered, or the one in the next year when the
     * current year's is not after now. It is added only if it falls strictly after now and before
     * timeSpanStop.
     */
    private ArrayList<Long> getYearlyDates(long normalDate, long timeSpanStart, long timeSpanStop)
    {
        Calendar resultCalendar = Calendar.getInstance();
        resultCalendar.setTimeInMillis(normalDate);
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(timeSpanStart);
        resultCalendar.set(Calendar.YEAR,current.get(Calendar.YEAR));
        if (resultCalendar.getTimeInMillis() <= timeSpanStart) {
            resultCalendar.add(Calendar.YEAR, 1);
        }
        long date = resultCalendar.getTimeInMillis();
        ArrayList<Long> result = new ArrayList<Long>();
        if(date > timeSpanStart && date < timeSpanStop)
        {
            result.add(date/1000);
        }

        return result;
    }

    private ArrayList<Long> getMonthlyDates(long originalDate, long timeSpanStart, long timeSpanStop) {
        ArrayList<Long> result = new ArrayList<Long>();

        if (byDay) {
            //Weekly but needs special treatment
            long start = getStartTime(originalDate, timeSpanStart, Frequency.MONTHLY);
            int originalWeekCount = weekOfMonth(originalDate);
            int originalDayCount = dayOfWeek(originalDate);
            // The stop is inclusive here, unlike in the other helpers.
            for (long date = start; date <= timeSpanStop; date += 7 * 24 * 60 * 60 * 1000) {
                int weekCount = weekOfMonth(date);
                int dayCount = dayOfWeek(date);
                // Keeps only dates matching both the original's weekday and its weekOfMonth
                // bucket; for example, an original on Tuesday the 10th is in week 2, so only
                // Tuesdays falling on the 8th to the 14th match.
                if (originalDayCount == dayCount && originalWeekCount == weekCount) {
                    result.add(date / 1000);
                }
            }
        } else {
            // Uses this month when today's day of month is at or before the original's and the
            // original lies in a different month or year; otherwise it uses next month. Lenient Calendar
            // rolls month 12 into January and day 31 of a 30-day month into the next month.
            Calendar current = Calendar.getInstance();
            Calendar original = Calendar.getInstance();
            Calendar resultDate = Calendar.getInstance();
            original.setTimeInMillis(originalDate);
            // The occurrence keeps the original's time of day.
            resultDate.setTimeInMillis(originalDate);
            resultDate.set(Calendar.YEAR, current.get(Calendar.YEAR));
            // For example, with an original of 20 March 2020 and today 10 March 2024, 10 <= 20 and
            // the years differ, so this month gives 20 March 2024; if today were 25 March, the
            // result would be 20 April.
            if (current.get(Calendar.DAY_OF_MONTH) <= original.get(Calendar.DAY_OF_MONTH) && (current.get(Calendar.MONTH) != original.get(Calendar.MONTH) || current.get(Calendar.YEAR) != original.get(Calendar.YEAR))) {
                resultDate.set(Calendar.MONTH,current.get(Calendar.MONTH));
            } else {
                resultDate.set(Calendar.MONTH,current.get(Calendar.MONTH) + 1);
            }
            resultDate.set(Calendar.DAY_OF_MONTH,original.get(Calendar.DAY_OF_MONTH));
            long date = resultDate.getTimeInMillis();
            // This branch yields at most one occurrence.
            if(date > timeSpanStart && date < timeSpanStop)
            {
                result.add(date/1000);
            }
        }
        return result;
    }

    private int dayOfWeek(long date) {
        Calendar originalDate = Calendar.getInstance();
        originalDate.setTimeInMillis(date);
        return originalDate.get(Calendar.DAY_OF_WEEK);
    }

    private int weekOfMonth(long date) {
        Calendar originalDate = Calendar.getInstance();
        originalDate.setTimeInMillis(date);
        int dayOfMonth = originalDate.get(Calendar.DAY_OF_MONTH);
        // Buckets days 1-7 as week 1, 8-14 as week 2, and so on, with days 29-31 giving 5; for
        // example, day 15 gives 14 / 7 + 1 = 3.
        return (dayOfMonth - 1) / 7 + 1;
    }

    private ArrayList<Long> getWeeklyDates(long normalDate, long timeSpanStart, long timeSpanStop) {
        long start = getStartTime(normalDate, timeSpanStart, Frequency.WEEKLY);
        long stop = getStopTime(until, timeSpanStop);
        ArrayList<Long> result = new ArrayList<Long>();
        // The stop is exclusive; when the first date is not after now, start lies less than a week
        // past now, so a 30-day window with no until limit yields four or five dates.
        for (long date = start; date < stop; date += 7 * 24 * 60 * 60 * 1000L) {
            result.add(date / 1000L);
        }
        return result;
    }

    private ArrayList<Long> getEveryWeekdayDates(long normalDate, long timeSpanStart, long timeSpanStop) {
        long start = getStartTime(normalDate, timeSpanStart, Frequency.EVERY_WEEKDAY);
        long stop = getStopTime(until, timeSpanStop);
        Calendar calendar = Calendar.getInstance();
        ArrayList<Long> result = new ArrayList<Long>();
        for (long date = start; date < stop; date += 24 * 60 * 60 * 1000L) {
            calendar.setTimeInMillis(date);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Weekends are judged in the default time zone, so a 30-day window gives 20 to 22
            // dates.
            if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                result.add(date / 1000L);
            }
        }
        return result;
    }

    private ArrayList<Long> getDailyDates(long normalDate, long timeSpanStart, long timeSpanStop) {
        ArrayList<Long> result = new ArrayList<Long>();
        long start = getStartTime(normalDate, timeSpanStart, Frequency.DAILY);
        long stop = getStopTime(until, timeSpanStop);
        // The stop is exclusive; for example, a start one hour after now gives dates from now+1h
        // to now+29d+1h, which is 30 dates.
        for (long date = start; date < stop; date += 24 * 60 * 60 * 1000L) {
            result.add(date / 1000L);
        }
        return result;
    }

    private long getStopTime(long until, long timeSpanStop) {
        // An until of 0 means none; otherwise the earlier of the two ends wins, so until two days
        // after now with a start one hour after now leaves a daily series with two dates.
        if (until != 0 && timeSpanStop >= until) {
            return until;
        } else {
            return timeSpanStop;
        }
    }

    /**
     * When normalDate is already past timeSpanStart, the result is normalDate itself, the first
     * occurrence. Otherwise the result is the first step of normalDate + n * period that is not
     * before timeSpanStart.
     * For example, with a one-day period and start 10.5 days later, factor 10 gives 10 days, which
     * is before start, so the result becomes 11 days.
     */
    private long getStartTime(long normalDate, long timeSpanStart, int repetition) {
        long period;
        // Monthly steps by a week because its byDay loop walks weekly; daily and weekday series
        // step by a day.
        if (repetition == Frequency.WEEKLY || repetition == Frequency.MONTHLY) {
            period = 7 * 24 * 60 * 60 * 1000L;
        }
        else {
            period = 24 * 60 * 60 * 1000L;
        }
        long result;
        if (normalDate > timeSpanStart) {
            result = normalDate;
        } else {
            long delta = timeSpanStart - normalDate;
            long factor = delta / period;
            result = normalDate + period * factor;
            // This only happens when delta is not a whole number of periods; a whole multiple
            // lands exactly on timeSpanStart and is kept.
            if (result < timeSpanStart) {
                factor = (delta + period) / period;
                result = normalDate + period * factor;
            }
        }

        return result;
    }

    /**
     * Codes stored in frequency and matched by the switch in nextThirtyDays.
     */
    public interface Frequency {
        int ONE_TIME = 0;
        int DAILY = 1;
        int EVERY_WEEKDAY = 2;
        int WEEKLY = 3;
        int MONTHLY = 4;
        int YEARLY = 5;
    }
}
