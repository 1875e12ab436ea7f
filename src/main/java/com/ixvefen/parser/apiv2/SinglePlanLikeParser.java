/*
 * Maps a like object (id, plan id, user id and timestamp) onto PlanLike. The static form is shared
 * with PlanLikesParser and PlansVerboseParser for array elements.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanLike;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePlanLikeParser extends Parser<PlanLike> {

    @Override
    public PlanLike parse(String responseString) throws AuthenticationException, TransportException {
        JSONObject planLikeJSON = null;

        try {
            planLikeJSON = new JSONObject(responseString).optJSONObject("planLike");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other single-object parsers here, this returns null rather than an empty
        // object when "planLike" is missing or the body is not valid JSON.
        return planLikeJSON != null ? parse(planLikeJSON) : null;
    }

    /**
     * Expects a non-null object; absent keys read as 0 or empty strings.
     */
    public static PlanLike parse(JSONObject planLikeJSON) {
        PlanLike planLike = new PlanLike();
        planLike.setId(planLikeJSON.optInt("plid"));
        planLike.setPlanId(planLikeJSON.optString("upid"));
        planLike.setUserId(planLikeJSON.optString("uuid"));
        planLike.setTimestamp(planLikeJSON.optLong("timestamp"));

        return planLike;
    }

}
