/*
 * Reads a single venue, found under the "venue" key, into a LocationData. The static
 * parse(JSONObject) does the field mapping and can also be called directly with an object that was
 * already extracted. A JSONException is logged, and the placeholder built before parsing is
 * returned instead.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.LocationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVenuesIdParser extends Parser<LocationData> {

	private final static String TAG = GetVenuesIdParser.class.getSimpleName();
	
	public GetVenuesIdParser() {
	}
	
	@Override
	public LocationData parse(String responseString) throws AuthenticationException, TransportException {
		// This empty-named LocationData is what the caller receives when the response is not valid
		// JSON.
		LocationData result = new LocationData("");
		try {
			JSONObject venue = new JSONObject(responseString).optJSONObject("venue");
			result = parse(venue);
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parsing: ", e);
		}
		return result;
	}
	
	public static LocationData parse(JSONObject venue) {
		LocationData result = new LocationData("");
			
		int vid = venue.optInt("vid");
		// Here the fsid value comes from the key "foursquareId", not from the "fsid" key that the
		// venue list parsers read. A missing key becomes "0".
		int fsid = venue.optInt("foursquareId");
		String name = venue.optString("name");
		String address = venue.optString("address");
		String city = venue.optString("city");
		String state = venue.optString("state");
		
		// lat and long become X and Y, and a missing value becomes NaN.
		JSONObject coords = venue.optJSONObject("coords");
		double xCoord = coords.optDouble("lat");
		double yCoord = coords.optDouble("long");
		
		result.setName(name);
		result.setAddress(address);
		result.setCity(city);
		result.setVid(String.valueOf(vid));
		result.setFsid(String.valueOf(fsid));
		result.setState(state);
		result.setXCoord(xCoord);
		result.setYCoord(yCoord);
		
		return result;
	}

}
