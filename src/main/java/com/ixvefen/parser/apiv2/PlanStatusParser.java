/*
 * Reads a plan status (ids, status code and timestamp) either from a full response, by unwrapping
 * its "planStatus" object, or from a JSON object that has already been extracted. The object form
 * is also used for each element by the list parser and the verbose parser.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanStatus;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanStatusParser extends Parser<PlanStatus> {
    private static final String TAG = PlanStatusParser.class.getSimpleName();

    @Override
    public PlanStatus parse(String responseString) throws AuthenticationException, TransportException {

        PlanStatus result = new PlanStatus();

        try {
            JSONObject responseJSON = new JSONObject(responseString);
            JSONObject planStatus = responseJSON.optJSONObject("planStatus");
            // A missing "planStatus" gives null here, which the object parser turns into an empty
            // PlanStatus.
            result = parse(planStatus);
        } catch (JSONException e) {
            LogUtil.log(TAG, "Error while parsing ", e);
        }

        return result;
    }

    public PlanStatus parse(JSONObject planStatus) {
        PlanStatus result = new PlanStatus();

        // Absent keys read as empty strings or 0, so a partial object still produces a record.
        if (planStatus != null) {
            String upid = planStatus.optString("upid");
            String uuid = planStatus.optString("uuid");
            int sid = planStatus.optInt("sid");

            int status = planStatus.optInt("status");

            int timeStamp = planStatus.optInt("timestamp");

            result.setSid(sid);
            result.setUpid(upid);
            result.setUuid(uuid);
            result.setStatus(status);
            result.setTimeStatus(timeStamp);
        }

        return result;
    }
}
