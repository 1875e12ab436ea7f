/*
 * Searches venues by keywords and a location given as JSON, asks for verbosity 4, and parses full
 * venue records directly with GetVenueIndexParser. It does not look up the cache or fetch venues
 * per ID.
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

public class GetVenuesIndexCommandVerbosity extends GetCannonballRestCommand<ArrayList<LocationData>> {

	/**
	 * The tag takes GetVenueIndexCommand's name, so log lines from this class appear under that
	 * class's name.
	 */
	private static final String TAG = GetVenueIndexCommand.class.getSimpleName();

	public GetVenuesIndexCommandVerbosity(Context context, double lat, double longt, float rad, String... keywords) {
		super("venues/index?keywords={keyword}&loc={loc}&verbosity=4", context);

		JSONObject loc = new JSONObject();
		// latitude
		// longitude
		// radius

		JSONArray keyword = new JSONArray();
		try {
			loc.put("lat", lat);
			loc.put("long", longt);
			loc.put("radius", rad);
			// Null keywords leave the JSON array empty, so the query carries "[]". A JSON error is
			// logged, and the partial values are still sent.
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
