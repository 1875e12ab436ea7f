/*
 * Converts friends from a "data" array into birthday events, one for each object entry. Each event
 * gets an id built from "uid", a start time at the friend's next birthday taken from the month and
 * day of "birthday_date", the friend's picture, and an activity text made from a localized format
 * string and the friend's name. Malformed JSON makes the whole call return null, while a date that
 * fails to parse only leaves that one event without a start time.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.App;
import com.ixvefen.R;
import com.ixvefen.data.EventData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBirthdayParser extends Parser<ArrayList<EventData>> {

    public FacebookBirthdayParser() {
    }

    @Override
    public ArrayList<EventData> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<EventData> willEvents = null;
        try {
            JSONObject response = new JSONObject(responseString);
            willEvents = new ArrayList<>();
            if (response != null) {
                JSONArray data = response.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject friend = data.optJSONObject(i);
                        if (friend != null) {
                            EventData event = new EventData();
                            // For uid 12345 the id becomes "FB_ID_12345", and the same text is
                            // later copied into umid.
                            event.setEid("FB_ID_" + friend.optLong("uid"));
                            String birthday = friend.optString("birthday_date");
                            // Friends with no birthday text, or with the literal text "null",
                            // still produce an event, but without a start date.
                            if (birthday == null || "".equals(birthday) || "null".equals(birthday)) {
                            } else {
                                // Only the leading "MM/dd" part is kept, so "07/14/1990" and
                                // "07/14" both give "07/14"; the parsed date lands in 1970 at
                                // midnight.
                                String date = birthday.substring(0, 5);
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                                try {
                                    Date startDate = sdf.parse(date);
                                    Calendar cal = Calendar.getInstance();
                                    Calendar changedCal = Calendar.getInstance();
                                    changedCal.setTimeInMillis(startDate.getTime());
                                    // Picks the next occurrence: a date already passed this year
                                    // moves to next year, otherwise it stays in this year. With
                                    // today on 1 August, "07/14" goes to next year and "09/02"
                                    // stays this year. A birthday falling today also stays this
                                    // year, because the day test is strict.
                                    if (cal.get(Calendar.MONTH) > changedCal.get(Calendar.MONTH)
                                            || cal.get(Calendar.MONTH) == changedCal.get(Calendar.MONTH)
                                            && cal.get(Calendar.DAY_OF_MONTH) > changedCal.get(Calendar.DAY_OF_MONTH)) {
                                        changedCal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                                    } else {
                                        changedCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                                    }
                                    // Stored in seconds, not milliseconds.
                                    event.setStartDate(changedCal.getTimeInMillis() / 1000);
                                } catch (ParseException e) {
                                    LogUtil.log("ERROR", event.getActivity());
                                    e.printStackTrace();
                                }
                            }
                            event.setUmid(event.getEid());
                            event.setFbBirthday(true);
                            event.setAid(friend.optInt("uid"));
                            event.setImg(friend.optString("pic_big"));
                            // R.string.facebook_birthday is used as a format string, with the
                            // friend's name as its argument.
                            event.setActivity(String.format(App.getContext().getString(R.string.facebook_birthday), friend.optString("name")));
                            willEvents.add(event);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
        return willEvents;
    }
}
