/*
 * Maps a plan JSON object onto EventData: ids, type, dates, flags derived from the external id,
 * recurrence dates as EventOcurrence entries, an attendee count from nested metadata, and an
 * all-day flag. Both public parse methods funnel into parsePlan, and the string version first
 * unwraps the response's "plan" object. Each optional section has its own try block, so a
 * malformed section keeps its default and the rest of the plan is still filled. An "award" section
 * also writes into the app's "default" shared preferences.
 */
package com.ixvefen.parser.apiv2;

import android.content.SharedPreferences;

import com.ixvefen.App;
import com.ixvefen.R;
import com.ixvefen.data.Badge;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventOcurrence;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanParser extends Parser<EventData> {
    private static final String TAG = PlansParser.class.getSimpleName();

    @Override
    public EventData parse(String responseString) throws AuthenticationException, TransportException {
        // Result
        EventData result = new EventData();

        // Parse
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(responseString);
            JSONObject plan = responseJSON.optJSONObject("plan");

            // optJSONObject gives null when "plan" is absent, and parsePlan then returns an empty
            // EventData that replaces the one built above.
            result = parsePlan(plan);

        }catch (JSONException e) {
            LogUtil.log(TAG , "Error while parse ", e);
        }

        // Return
        return result;
    }

    /**
     * Used by the list parsers for each array element; a null element gives an empty EventData.
     */
    public EventData parse(JSONObject plan) throws AuthenticationException, TransportException {
        return parsePlan(plan);
    }

    private EventData parsePlan(JSONObject plan) {
        // Result
        EventData result = new EventData();

        if (plan != null) {
            String upid = plan.optString("upid");
            String uuid = plan.optString("uuid");
            String umid = plan.optString("umid");
            String type = plan.optString("type");
            int aid = plan.optInt("aid");
            int vid = plan.optInt("vid");
            long startDateMili = plan.optLong("startDate");
            long endDateMili = plan.optLong("endDate");
            long timeStamp = plan.optLong("timestamp");
            String externalId = plan.optString("externalId");
            int attending = 0;
            boolean fbEvent = false;
            boolean fbBirthday = false;
            boolean allDay = false;

            try {
                // getString throws if "allDay" is missing, which leaves allDay false. A JSON null
                // reads as the text "null" and is skipped, so only real values reach getBoolean.
                if (!plan.getString("allDay").equals("null"))
                    allDay = plan.getBoolean("allDay");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The two checks are independent substring tests, so an id containing both markers
            // sets both flags.
            if (externalId.contains("fbEvent"))
                fbEvent = true;
            if (externalId.contains("fbBirthday"))
                fbBirthday = true;

            ArrayList<EventOcurrence> eventsOcurr = new ArrayList<EventOcurrence>();
            try {
                JSONArray recurrence = plan.optJSONArray("recurrence");
                if (recurrence != null && recurrence.length() > 0) {
                    for (int j = 0; j < recurrence.length(); j++) {
                        EventOcurrence pOcurr = new EventOcurrence("");
                        // Each occurrence id joins the plan id and the entry text with an
                        // underscore, e.g. upid "p1" and entry 7 give "p1_7". The entry text also
                        // becomes the occurrence date.
                        pOcurr.setUpoid(String.format("%s_%s", upid, recurrence.get(j).toString()));
                        pOcurr.setUpid(upid);
                        pOcurr.setDate(recurrence.get(j).toString());
                        eventsOcurr.add(pOcurr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // JSONObject.NULL equals null, so a key present with a JSON null value is
                // rejected. A missing level (data or attendees) or a missing "attending" value
                // throws, and the count stays 0.
                if (plan.has("metadata") && !plan.opt("metadata").equals(null)) {
                    JSONObject metadata = plan.getJSONObject("metadata");
                    JSONObject data = metadata.getJSONObject("data");
                    if (data.has("attendees")) {
                        JSONObject attendees = data.getJSONObject("attendees");
                        attending = attendees.getInt("attending");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (plan.has("award") && !plan.opt("award").equals(null)) {
                    JSONObject award = plan.getJSONObject("award");
                    String name = award.getString("name");
                    // If either award field is missing, the exception fires before anything is
                    // stored.
                    String picture = award.getString("picture");
                    Badge badge = new Badge();
                    badge.setName(name);
                    badge.setImage(picture);
                    // Preferences are written only when an application context exists. Mode 0 is
                    // private mode, and commit writes synchronously.
                    if (App.getContext() != null) {
                        final SharedPreferences.Editor editor = App
                                .getContext()
                                .getSharedPreferences("default",
                                        0).edit();
                        editor.putString("awardName", name);
                        editor.putString("awardPicture", picture);
                        editor.commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result.setDefaultImage(R.drawable.default_image);
            result.setEid(upid);
            result.setAid(aid);
            result.setVid(vid);
            result.setUuid(uuid);
            result.setStartDate(startDateMili);
            result.setEndDate(endDateMili);
            result.setTimestamp(timeStamp);
            result.setType(type);
            result.setExternalId(externalId);
            result.setFbEventAttendees(attending);
            result.setFbEvent(fbEvent);
            result.setFbBirthday(fbBirthday);
            result.setEventOcurrences(eventsOcurr);
            result.setAllDay(allDay);

            // Only a JSON null, which reads as "null", is skipped; an absent key still sets an
            // empty umid.
            if(!umid.equals("null"))
            	result.setUmid(umid);

            result.setIsViewed(false);
        } else {
            // Reached when the plan object is null, and the empty EventData is returned.
            LogUtil.log(TAG, "Possible null pointer exception");
        }

        // Return
        return result;
    }
}
