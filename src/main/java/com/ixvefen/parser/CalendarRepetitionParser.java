/*
 * Reads a recurrence rule of ';'-separated KEY=VALUE parts into a CalendarRepetition. It starts
 * from a one-time result and walks the parts in order, so a later part can overwrite what an
 * earlier one set. FREQ sets the frequency, BYDAY marks day-based repetition and may switch to
 * every weekday, and UNTIL sets the end time in milliseconds. Unknown parts are ignored; the input
 * must not be null.
 */
package com.ixvefen.parser;

import com.ixvefen.data.CalendarRepetition;
import com.ixvefen.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarRepetitionParser extends Parser<CalendarRepetition> {
    private static final String TAG = CalendarRepetition.class.getSimpleName();

    private static final String FREQ_TAG    = "FREQ=";
    private static final String DAILY_TAG   = "DAILY";
    private static final String WEEKLY_TAG  = "WEEKLY";
    private static final String MONTHLY_TAG = "MONTHLY";
    private static final String YEARLY_TAG  = "YEARLY";

    private static final String BY_DAY_TAG = "BYDAY=";
    private static final String EVERY_WEEKDAY_BY_DAY_VALUE = "MO,TU,WE,TH,FR";

    private static final String UNTIL_TAG = "UNTIL=";

    @Override
    public CalendarRepetition parse(String responseString) {

        // parts of response string are delimited by ';'
        String[] params = responseString.split(";");

        // With no recognized FREQ part the result stays ONE_TIME with byDay false.
        CalendarRepetition result = new CalendarRepetition(CalendarRepetition.Frequency.ONE_TIME, false);
        for (int i=0; i<params.length; i++) {
            if (params[i].startsWith(FREQ_TAG)) {
                // Matching is by suffix: FREQ=WEEKLY gives WEEKLY, and an unknown value leaves the
                // frequency as it was.
                if (params[i].endsWith(DAILY_TAG)) result.setFrequency(CalendarRepetition.Frequency.DAILY);
                else if (params[i].endsWith(WEEKLY_TAG))     result.setFrequency(CalendarRepetition.Frequency.WEEKLY);
                else if (params[i].endsWith(MONTHLY_TAG))    result.setFrequency(CalendarRepetition.Frequency.MONTHLY);
                else if (params[i].endsWith(YEARLY_TAG))     result.setFrequency(CalendarRepetition.Frequency.YEARLY);
            }
            else if (params[i].startsWith(BY_DAY_TAG)) {
                result.setByDay(true);
                String source = params[i].substring(BY_DAY_TAG.length());
                // Only the exact list MO,TU,WE,TH,FR becomes EVERY_WEEKDAY;
                // FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR ends as EVERY_WEEKDAY, but with the parts
                // swapped the later FREQ sets WEEKLY again.
                if (EVERY_WEEKDAY_BY_DAY_VALUE.equals(source)) result.setFrequency(CalendarRepetition.Frequency.EVERY_WEEKDAY);
            }
            else if (params[i].startsWith(UNTIL_TAG)) {
                Date date = null;
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    // The value may contain a 'T'. Only the date before the last 'T' is kept, as
                    // in yyyyMMddTHHmmss. It is read in the default time zone.
                    String value = params[i].substring(UNTIL_TAG.length());
                    int end = value.lastIndexOf("T");
                    // For a value shaped yyyyMMddTHHmmssZ the last 'T' is at index 8, so the first
                    // eight characters are parsed.
                    date = format.parse( end < 0 ? value : value.substring(0, end) );
                    result.setUntil(date.getTime());
                } catch (ParseException e) {
                    LogUtil.log(TAG, "Error while parse date in " + responseString, e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
