/*
 * Parses the "venues" array of a JSON response into a list of LocationData, handing each element
 * to GetVenuesIdParser.parse. Elements that are not JSON objects are skipped, so the list can be
 * shorter than the array; a missing array or invalid JSON gives an empty list, with the JSON error
 * logged.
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

public class VenueIdArrayParser extends Parser<ArrayList<LocationData>> {
	private static final String TAG = VenueIdArrayParser.class.getSimpleName();

	@Override
	public ArrayList<LocationData> parse(String responseString)
			throws AuthenticationException, TransportException {
		ArrayList<LocationData> result = new ArrayList<LocationData>();
		try {
			JSONObject response = new JSONObject(responseString);
			JSONArray venuesJSON = response.optJSONArray("venues");
			if (venuesJSON != null) {
				for (int i = 0; i < venuesJSON.length(); i++) {
					JSONObject venueJSON = venuesJSON.optJSONObject(i);
					if (venueJSON != null) {
						LocationData venue = GetVenuesIdParser
								.parse(venueJSON);
						result.add(venue);
					}

				}
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parse", e);
		}
		return result;
	}

}
