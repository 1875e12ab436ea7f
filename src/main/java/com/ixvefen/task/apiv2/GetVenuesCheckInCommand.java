/*
 * Builds a venue search with the keywords in the path and the location as a JSON query value, asks
 * for verbosity 4, and parses full venue records with GetVenueIndexParser. It adds no caching of
 * its own.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.LocationData;
import com.ixvefen.parser.apiv2.GetVenueIndexParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVenuesCheckInCommand extends GetCannonballRestCommand<ArrayList<LocationData>> {

	private static final String TAG = GetVenuesCheckInCommand.class.getSimpleName();

	public GetVenuesCheckInCommand(Context context, double lat, double longt, float rad, String... keywords) {
		super("venues/index/keywords/{keyword}?loc={loc}&verbosity=4", context);


		// The keywords become a JSON array, and null keywords give "[]". A JSON error is logged,
		// and the partly built values are still used.
		JSONArray keyword = new JSONArray();
		JSONObject loc = new JSONObject();
		try {
			loc.put("lat", lat);
			loc.put("long", longt);
			loc.put("radius", rad);
			if (keywords!=null) {
				for (String str : keywords) {
					keyword.put(str);
				}
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, "error while put args", e);
		}
		params.put("loc", loc.toString());
		params.put("keyword", keyword.toString());

		parser = new GetVenueIndexParser();
	}
}
