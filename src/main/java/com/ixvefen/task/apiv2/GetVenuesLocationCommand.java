/*
 * Lists the venues around a point within a radius, with the point and radius sent as one JSON
 * query value, and parses the response with GetVenuesLocationParser.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.LocationData;
import com.ixvefen.parser.apiv2.GetVenuesLocationParser;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVenuesLocationCommand extends GetCannonballRestCommand<ArrayList<LocationData>> {

	private static final String TAG = GetVenuesLocationCommand.class.getSimpleName();

	public GetVenuesLocationCommand(Context context, double lat, double longt, float rad) {
		super("venues/index?loc={loc}", context);

		JSONObject loc = new JSONObject();
		// latitude
		// longitude
		// radius
		try {
			// For example, this builds {"lat":1.5,"long":2.5,"radius":100}. If a put fails, the
			// error is logged and whatever was built is still sent.
			loc.put("lat", lat);
			loc.put("long", longt);
			loc.put("radius", rad);
		} catch (JSONException e) {
			LogUtil.log(TAG, "error while put args", e);
		}
		params.put("loc", loc.toString());
		parser = new GetVenuesLocationParser();
	}
}
