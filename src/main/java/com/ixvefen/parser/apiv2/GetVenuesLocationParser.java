/*
 * Parses a "venues" array into LocationData objects through parseLocationData, which passes string
 * fields to the multi-argument constructor. Each field falls back to an empty string when its key
 * is absent or holds the text "null". A JSONException ends the loop and is logged, and the venues
 * built so far are returned.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.LocationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVenuesLocationParser extends Parser<ArrayList<LocationData>> {

	private final static String TAG = GetVenuesLocationParser.class.getSimpleName();

	public GetVenuesLocationParser() {
	}

	@Override
	public ArrayList<LocationData> parse(String responseString)
			throws AuthenticationException, TransportException {

		ArrayList<LocationData> results = new ArrayList<LocationData>();
		try {
			JSONObject response = new JSONObject(responseString);
			JSONArray venues = response.optJSONArray("venues");

			for (int i = 0; i < venues.length(); i++) {
				JSONObject searchResult = venues.optJSONObject(i);
				// Elements that are not JSON objects are skipped.
				if (searchResult != null) {
					LocationData result = parseLocationData(searchResult);
					results.add(result);
				}
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parsing: ", e);
		}

		return results;
	}

	/**
	 * Every string argument follows the same rule: use getString on the key if the key exists and
	 * its value is not the literal "null", otherwise use "". For example, {"vid":"12"} gives vid
	 * "12" and name "". The fourth argument is always 0.0, and the coordinates are passed as
	 * strings from the "X(coord)" and "Y(coord)" keys of coords.
	 */
	public LocationData parseLocationData(JSONObject placeJson) throws JSONException
	{	
		JSONObject coords = placeJson.optJSONObject("coords");
		return new LocationData( 	(placeJson.has("vid") && !"null".equals(placeJson.getString("vid")) ? placeJson.getString("vid") : ""),
									(placeJson.has("fsid") && !"null".equals(placeJson.getString("fsid")) ? placeJson.getString("fsid") : ""), 
									(placeJson.has("name") && !"null".equals(placeJson.getString("name")) ? placeJson.getString("name") : ""), 
									0.0,
									(placeJson.has("address") && !"null".equals(placeJson.getString("address"))? placeJson.getString("address") : ""), 
									(placeJson.has("state") && !"null".equals(placeJson.getString("state")) ? placeJson.getString("state") : ""), 
									(placeJson.has("city") && !"null".equals(placeJson.getString("city")) ? placeJson.getString("city") : ""), 
									(coords.has("X(coord)") && !"null".equals(coords.getString("X(coord)")) ? coords.getString("X(coord)") : ""), 
									(coords.has("Y(coord)") && !"null".equals(coords.getString("Y(coord)")) ? coords.getString("Y(coord)") : ""));
	}
}
