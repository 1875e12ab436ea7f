/*
 * Turns a flat list of events into a two-level grouping of months holding days holding events.
 * Each start time is read in the device's default time zone through one reused Calendar. The code
 * then finds the matching month among those built so far and the matching day inside it by linear
 * search, and adds a new bucket when there is none. Because both searches scan lists, the work
 * grows with the number of events times the number of buckets.
 */
package com.ixvefen.util;

import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialDay;
import com.ixvefen.data.SocialMonth;

import java.util.ArrayList;
import java.util.Calendar;

public class EventsConverter {

    /**
     * Groups events by month, then by day of month, of their start time in local time. Months,
     * days and events keep the order of the input; null gives an empty list.
     */
    public static ArrayList<SocialMonth> eventsToSocialMonths(ArrayList<EventData> events) {
        ArrayList<SocialMonth> months = new ArrayList<SocialMonth>();
        if (events == null) {
            return months;
        }
        // One Calendar serves every event, since each setTimeInMillis replaces all of its fields
        // before year, month and day are read.
        Calendar calendar = Calendar.getInstance();
        for (EventData event : events) {
            // Start dates are in seconds.
            calendar.setTimeInMillis(event.getStartDate() * 1000L);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January is 0, and the SocialMonth stores that same
            // zero-based value.
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            SocialMonth socialMonth = null;
            for (SocialMonth m : months) {
                if (m.getYear() == year && m.getMonth() == month) {
                    socialMonth = m;
                    break;
                }
            }
            if (socialMonth == null) {
                socialMonth = new SocialMonth(year, month);
                months.add(socialMonth);
            }

            SocialDay socialDay = null;
            for (SocialDay d : socialMonth.getDays()) {
                if (d.getDayOfMonth() == dayOfMonth) {
                    socialDay = d;
                    break;
                }
            }
            if (socialDay == null) {
                Calendar day = Calendar.getInstance();
                // clear() wipes every field first, so the day's Date is midnight local time and
                // carries no hour or minute from the event.
                day.clear();
                day.set(year, month, dayOfMonth);
                socialDay = new SocialDay(day.getTime());
                socialMonth.getDays().add(socialDay);
            }
            socialDay.getEvents().add(event);
        }
        return months;
    }
}
