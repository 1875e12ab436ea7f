/*
 * Converts the "likes" array of a response into a list of PlanLike objects, handing each element
 * to SinglePlanLikeParser's static parse. A missing array yields an empty list.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanLike;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanLikesParser extends Parser<ArrayList<PlanLike>> {

    @Override
    public ArrayList<PlanLike> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<PlanLike> list = new ArrayList<PlanLike>();
        JSONObject responseJSON = null;
        try {
            responseJSON = new JSONObject(responseString);
            JSONArray likesJSONArray = responseJSON.optJSONArray("likes");

            // The null check sits in the loop condition, so an absent "likes" key just skips the
            // loop.
            for (int i = 0; likesJSONArray != null && i < likesJSONArray.length(); i++) {
                JSONObject planLikeJSON = likesJSONArray.optJSONObject(i);
                list.add(SinglePlanLikeParser.parse(planLikeJSON));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // After a JSON error the caller gets a new empty list rather than a partial one.
            list = new ArrayList<PlanLike>();
        }

        return list;
    }

}
