/*
 * Requests the invites group of the plans index with time and location filters, then sets status
 * "0" on every returned event. Filter fields are set only for non-null arguments, and the location
 * values go in as JSON numbers. The path excludes statuses 1, 2, 3 and 4, and PlansParser reads
 * the answer.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.EventData;
import com.ixvefen.parser.apiv2.PlansParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**Hardcoded command that used to get Invites plans as a user*/
public class GetPlansIndexInvitesCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
    private static final String TAG = GetPlansIndexInvitesCommand.class.getSimpleName();

    public GetPlansIndexInvitesCommand(Context context, Long startMin, Long startMax, Long endMin, Long endMax, Double lat, Double longt, Float radius, String... groups) {
        super("plans/index?groups=[\"invites\"]&time={time}&loc={loc}&excludeStatus=[1,2,3,4]",
                context);
        JSONArray groupsParam = new JSONArray();
        JSONObject loc = new JSONObject();
        JSONObject time = new JSONObject();
        if (groups != null) {
            for (String group : groups) {
                groupsParam.put(group);
            }
        }
        try {
            if (startMin != null) time.put("startMin", startMin);
            if (startMax != null) time.put("startMax", startMax);
            if (endMin != null) time.put("endMin", endMin);
            if (endMax != null) time.put("endMax", endMax);

            if (lat != null) loc.put("lat", lat);
            if (longt != null) loc.put("long", longt);
            if (radius != null) loc.put("radius", radius);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while put params to time", e);
        }
        // With every argument of a group null, its object serialises as {}.
        params.put("loc", loc.toString());
        params.put("time", time.toString());
        parser = new PlansParser();
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver callback) {
        ArrayList<EventData> events = super.execute(callback);
        for (EventData event : events) {
            // The same status is applied to each event, replacing the one the parser set; an empty
            // list is returned as is.
            event.setStatus(String.valueOf("0"));
        }
        return events;
    }
}
