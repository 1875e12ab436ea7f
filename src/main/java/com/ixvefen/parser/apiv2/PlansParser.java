/*
 * Turns a response's "plans" array into a list of EventData, running each element through a new
 * PlanParser. The results keep the array order.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.EventData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansParser extends Parser<ArrayList<EventData>> {

    private static final String TAG = PlansParser.class.getSimpleName();

    @Override
    public ArrayList<EventData> parse(String responseString) throws AuthenticationException, TransportException {
        // Result
        ArrayList<EventData> results = new ArrayList<EventData>();

        // Parse
        JSONObject responseJSON;

        try {
            responseJSON = new JSONObject(responseString);
            JSONArray plans = responseJSON.optJSONArray("plans");

            // Every element adds an entry: a non-object element becomes an empty EventData, so the
            // list length matches the array length.
            for (int i = 0; plans != null && i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                results.add(new PlanParser().parse(plan));
            }

        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse ", e);
        }

        // Return
        return results;
    }

}
