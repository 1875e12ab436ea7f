package com.ixvefen.parser.apiv2;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEventParser extends Parser<ArrayList<EventData>> {

    public FacebookEventParser() {
    }

    @Override
    public ArrayList<EventData> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<EventData> facebookEvents = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(responseString);
            if (response != null) {
                JSONArray data = response.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject friend = data.optJSONObject(i);
                        // A helper is acquired on every iteration. Both the skip path and the end
                        // of the iteration release it, keeping acquire and release paired.
                        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
                        try {
                            QueryBuilder<EventData, Integer> eventsQb = helper.getEventDao().queryBuilder();
                            // This key must match the fb_eid set below, or stored events will not
                            // be recognised and will be added again.
                            eventsQb.where().eq("fb_eid", "FB_ID_" + friend.optLong("eid"));

                            List<EventData> results = eventsQb.query();
                            if (results.size() > 0) {
                                // already stored, skip it
                                OpenHelperManager.releaseHelper();
                                continue;
                            }
                        } catch (SQLException e) {
                            // On a query failure the entry is treated as new and added.
                            e.printStackTrace();
                        }
                        if (friend != null) {
                            EventData event = new EventData();
                            event.setEid("FB_ID_" + friend.optLong("eid"));
                            String startTime = friend.optString("start_time");
                            if (startTime != null
                                    && !"".equals(startTime)
                                    && !"null".equals(startTime)) {
                                // Only the date part, the first ten characters as yyyy-MM-dd, is
                                // read. The time of day is dropped.
                                String date = startTime.substring(0, 10);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    Date startDate = sdf.parse(date);
                                    Calendar cal = Calendar.getInstance();
                                    Calendar changedCal = Calendar.getInstance();
                                    changedCal.setTimeInMillis(startDate.getTime());
                                    // The year is replaced as for birthdays. If today is June 1, a
                                    // start of "2014-05-20" becomes May 20 of next year.
                                    if (cal.get(Calendar.MONTH) > changedCal.get(Calendar.MONTH)
                                            || cal.get(Calendar.MONTH) == changedCal.get(Calendar.MONTH)
                                            && cal.get(Calendar.DAY_OF_MONTH) > changedCal.get(Calendar.DAY_OF_MONTH)) {
                                        changedCal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                                    } else {
                                        changedCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                                    }

                                    // The start date is stored in seconds, at midnight local time.
                                    event.setStartDate(changedCal.getTimeInMillis() / 1000);
                                } catch (ParseException e) {
                                    LogUtil.log("ERROR", event.getActivity());
                                    e.printStackTrace();
                                }

                            }
                            // The stored fb_eid equals the eid, and umid copies it as well.
                            event.setFb_eid("FB_ID_" + friend.optLong("eid"));
                            event.setUmid(event.getEid());
                            event.setFbEvent(true);
                            // The creator id is stored as a decimal string. An absent creator
                            // gives "0".
                            event.setFbEventAuthor(String.format("%d", friend.optLong("creator")));
                            event.setAid(friend.optInt("eid"));
                            event.setImg(friend.optString("pic_big"));
                            event.setActivity(friend.optString("name"));
                            facebookEvents.add(event);
                        }
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return facebookEvents;
    }

}
