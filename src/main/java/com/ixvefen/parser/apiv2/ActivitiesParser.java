/*
 * Turns a JSON response into a list of activities, each holding the integer "aid" and the "name"
 * text. The list is read from a top-level "activities" array or, when that is absent, from an
 * "activities" array nested under "verbosity"; both branches map entries the same way. Malformed
 * JSON is logged and yields whatever list was built, so the method never returns null.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.CannonballActivity;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesParser extends Parser<ArrayList<CannonballActivity>> {

    private static final String TAG = null;

    public ActivitiesParser() {}

    @Override
    public ArrayList<CannonballActivity> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<CannonballActivity> result = new ArrayList<CannonballActivity>();
        try {
            JSONObject response = new JSONObject(responseString);
            // optJSONArray gives null both when the key is missing and when it holds something
            // other than an array, which is what sends control to the nested fallback.
            JSONArray activities = response.optJSONArray("activities");
            if (activities != null) {
                for (int i = 0; i < activities.length(); i++) {
                    JSONObject actJson = activities.optJSONObject(i);
                    CannonballActivity act = new CannonballActivity();
                    String name = actJson.optString("name");
                    // A missing "aid" becomes 0 and a missing "name" becomes an empty string, so
                    // no entry is dropped for absent fields.
                    Integer id = actJson.optInt("aid");
                    act.setAid(id);
                    act.setName(name);
                    result.add(act);
                }
            } else {
                // Fallback layout is {"verbosity":{"activities":[...]}}; if neither layout is
                // present the empty list is returned.
                JSONObject verbosity = response.optJSONObject("verbosity");
                if (verbosity != null) {
                    activities = verbosity.optJSONArray("activities");
                    if (activities != null) {
                        for (int i = 0; i < activities.length(); i++) {
                            JSONObject actJson = activities.optJSONObject(i);
                            CannonballActivity act = new CannonballActivity();
                            String name = actJson.optString("name");
                            Integer id = actJson.optInt("aid");
                            act.setAid(id);
                            act.setName(name);
                            result.add(act);
                        }
                   }
                }
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse ", e);
        }
        return result;
    }

}
