/*
 * Builds a list of PlanStatus from a response's "planStatuses" array, using PlanStatusParser for
 * each element. It then sorts the list in reverse of PlanStatus's natural ordering before
 * returning it.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanStatus;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansStatusParser extends Parser<ArrayList<PlanStatus>> {

    private static final String TAG = PlansStatusParser.class.getSimpleName();

    @Override
    public ArrayList<PlanStatus> parse(String responseString) throws AuthenticationException, TransportException {

        // Result
        ArrayList<PlanStatus> results = new ArrayList<PlanStatus>();
        JSONArray planStatuses;

        // Parse
        try {
            JSONObject responseJSON = new JSONObject(responseString);
            planStatuses = responseJSON.optJSONArray("planStatuses");

            if (planStatuses != null) {
                for (int i = 0; i < planStatuses.length(); i++) {
                    // A non-object element gives null, which PlanStatusParser turns into an empty
                    // record that is still added.
                    JSONObject planStatus = planStatuses.optJSONObject(i);
                    results.add(new PlanStatusParser().parse(planStatus));
                }
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parsing ", e);
        }

        // Sort Items
        Collections.sort(results, Collections.reverseOrder());
        // Return
        return results;
    }
}
