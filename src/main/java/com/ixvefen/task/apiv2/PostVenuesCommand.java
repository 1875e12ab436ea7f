/*
 * Builds a POST that creates a venue from its name, address parts and coordinates, sent as one
 * JSON string under the venue parameter. GetVenuesIdParser reads the reply into a LocationData.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.LocationData;
import com.ixvefen.parser.apiv2.GetVenuesIdParser;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PostVenuesCommand extends PostCannonballRestCommand<LocationData> {

	private static final String TAG = PostVenuesCommand.class.getSimpleName();

	public PostVenuesCommand(Context context, String title, String address,
			String city, String state, String country, String zip, double lat,
			double lon) {
		super("venues?venue=venue", context);
		try {
			final JSONObject parameters = new JSONObject();
			// Latitude and longitude sit in a nested coords object, with the longitude under the
			// key long.
			final JSONObject coords = new JSONObject();
			coords.put("lat", lat);
			coords.put("long", lon);
			parameters.put("name", title);
			parameters.put("address", address);
			parameters.put("city", city);
			parameters.put("state", state);
			parameters.put("coords", coords);
			parameters.put("country", country);
			parameters.put("zipCode", zip);
			// The add is inside the try, so after a JSONException no venue parameter is sent and
			// only the parser gets set.
			params.add("venue", parameters.toString());
		} catch (JSONException e) {
			LogUtil.log(TAG, "error while put args", e);
		}

		parser = new GetVenuesIdParser();
	}
}
