/*
 * Builds a plans index request for four groups, with JSON time and location filters. Each filter
 * field is included only when its argument is non-null. Location values are sent as strings, e.g.
 * a lat of 52.5 becomes "52.5". Both objects are stored under the names of the {time} and {loc}
 * path placeholders, and PlansParser reads the answer.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.EventData;
import com.ixvefen.parser.apiv2.PlansParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**Hardcoded command that used to get Plans index*/
public class GetPlansIndexCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
    private static final String TAG = GetPlansIndexCommand.class.getSimpleName();

    public GetPlansIndexCommand(Context context, Long startMin, Long startMax, Long endMin, Long endMax, Double lat, Double longt, Float radius, String... groups) {
        super("plans/index?groups=[\"mine\",\"invites\",\"friends\",\"external\"]&time={time}&loc={loc}&excludeStatus=[]",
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

            if (lat != null) loc.put("lat", String.valueOf(lat));
            if (longt != null) loc.put("long", String.valueOf(longt));
            if (radius != null) loc.put("radius", String.valueOf(radius));
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while put params to time", e);
        }
        // When every argument of a group is null, its object serialises as {}.
        params.put("loc", loc.toString());
        params.put("time", time.toString());
        parser = new PlansParser();
    }
}
