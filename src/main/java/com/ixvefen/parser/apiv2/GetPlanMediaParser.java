/*
 * Builds a list of PlanMedia from the "media" array of a response, handing each element to
 * PlanMediaParser.parse. A missing array yields an empty list, and a JSONException is logged
 * rather than thrown, returning the entries gathered so far.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.PlanMedia;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanMediaParser extends Parser<ArrayList<PlanMedia>> {
	
	private final static String TAG = GetPlanMediaParser.class.getSimpleName();

	public GetPlanMediaParser() {
	}

	@Override
	public ArrayList<PlanMedia> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<PlanMedia> result = new ArrayList<PlanMedia>();

		try {
			JSONObject jsonResult = new JSONObject(responseString);
			JSONArray media = jsonResult.optJSONArray("media");
			
			if (media != null){
	            for(int i = 0;i < media.length(); i++){
	                // optJSONObject returns null for an element that is not an object, and that
	                // null is passed on to PlanMediaParser.parse as is.
	                JSONObject planMedia = media.optJSONObject(i);
	                result.add(PlanMediaParser.parse(planMedia));
	            }
			}


		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parse plan media ", e);
		}

		return result;
	}
}
