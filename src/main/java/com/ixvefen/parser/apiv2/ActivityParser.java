/*
 * Builds a single activity from JSON by reading "aid" and "name". The string form expects both
 * inside an "activity" object, while the JSONObject form reads them directly from the object it is
 * given.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.CannonballActivity;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser extends Parser<CannonballActivity> {

    private static final String TAG = null;

    public ActivityParser() {}

    @Override
    public CannonballActivity parse(String responseString) throws AuthenticationException, TransportException {
        // A fresh activity is returned even when "activity" is missing or the text is malformed,
        // so callers get an empty object instead of null.
        CannonballActivity result = new CannonballActivity();
        try {
            JSONObject response = new JSONObject(responseString);
            JSONObject activity = response.optJSONObject("activity");
            if (activity != null) {
                String name = activity.optString("name");
                Integer id = activity.optInt("aid");
                result.setAid(id);
                result.setName(name);
            }
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parse ", e);
        }
        return result;
    }

    /**
     * Overload for an entry that is already parsed; missing fields fall back to 0 and an empty
     * string.
     */
    public CannonballActivity parse(JSONObject responseJson) {
        CannonballActivity act = new CannonballActivity();
        String name = responseJson.optString("name");
        Integer id = responseJson.optInt("aid");
        act.setAid(id);
        act.setName(name);
        return act;
    }

}
