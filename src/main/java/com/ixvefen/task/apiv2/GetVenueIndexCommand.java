/*
 * Searches venues by keywords and location, then resolves each returned venue ID to a full record.
 * Venues already in the local database come from there. Each remaining ID is fetched one at a time
 * through GetVenuesIdCommand, which also caches the result.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.LocationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.VenueIdArrayParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVenueIndexCommand extends GetCannonballRestCommand<ArrayList<LocationData>>{

	private static final String TAG = GetVenueIndexCommand.class.getSimpleName();

	public GetVenueIndexCommand(Context context, double lat, double longt, float rad, String... keywords) {
		super("venues/index?keywords={keyword}&loc={loc}", context);

		JSONObject loc = new JSONObject();
		// latitude
		// longitude
		// radius

		JSONArray keyword = new JSONArray();
		try {
			// The location is sent as JSON, for example {"lat":1.5,"long":2.5,"radius":100}.
			loc.put("lat", lat);
			loc.put("long", longt);
			loc.put("radius", rad);
			// Null or missing keywords leave the array empty, so the query carries "[]".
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

		parser = new VenueIdArrayParser();
	}

	@Override
	public ArrayList<LocationData> execute(ResultReceiver resultReceiver) {

		DatabaseHelper dbHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

		ArrayList<LocationData> results = super.execute(resultReceiver);
		ArrayList<LocationData> locationDatas = new ArrayList<>();

		ArrayList<String> locationVids = new ArrayList<>();
		// Only each entry's vid is used from the server's parse, so the full data comes from the
		// cache or from per-ID requests.
		for(LocationData temp: results) {
			locationVids.add(temp.getVid());
		}

		try {
			locationDatas = dbHelper.getLocationDao().getLocationsByListId(locationVids);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The helper is released before the per-ID fetches, because each GetVenuesIdCommand
			// acquires its own.
			OpenHelperManager.releaseHelper();
		}

		// The list is rebuilt with cached venues first and fetched ones after, so the server's
		// order is not kept.
		results.clear();
		if(locationDatas!=null) {
			results.addAll(locationDatas);
			for(LocationData ld: locationDatas) {
				int i = locationVids.indexOf(ld.getVid());
				if(i!=-1) {
					// Removing by index drops one occurrence per cached venue, which leaves only
					// the IDs still to be fetched.
					locationVids.remove(i);
				}
			}
		}

		for(String vid: locationVids) {
			// Each remaining vid must parse as an int. A non-numeric vid throws
			// NumberFormatException.
			GetVenuesIdCommand command = new GetVenuesIdCommand(context, Integer.parseInt(vid));
			LocationData locationData = command.execute(resultReceiver);
			results.add(locationData);
		}

		return results;
	}
}
