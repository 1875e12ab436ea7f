/*
 * Fetches plans by id near an optional point, parses them into EventData and stores them in the
 * local database before returning them. The constructor encodes the ids and the location as JSON
 * strings into params, which the base class substitutes into the {ids} and {loc} placeholders.
 * execute then runs the shared request and writes the result through the event DAO.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;
import com.ixvefen.util.LogUtil;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllPlansCommand extends
GetCannonballRestCommand<ArrayList<EventData>> {
	
    
	private static final String TAG = GetAllPlansCommand.class.getSimpleName();
	

	private static final long serialVersionUID = 1L;

	public GetAllPlansCommand(final Context context, final List<String> ids, final LatLng location, final int radius) {
		super("plans/index?ids={ids}&loc={loc}&v=575", context);
		// The ids list becomes a JSON array string, e.g. ["1","2"], used as the {ids} value.
		final JSONArray id = new JSONArray(ids);
		params.put("ids", id.toString());
		final JSONObject loc = new JSONObject();
		try {
			// Without a location the loc object carries only the radius; e.g. a null location and
			// radius 0 give {"radius":24900}.
			if (location != null) {
				loc.put("lat", location.latitude);
				loc.put("long", location.longitude);
			}
			if (radius != 0) {
				loc.put("radius", radius);
				
			} else {
				loc.put("radius", 24900);
			}
		} catch (Exception e) {
			LogUtil.log(TAG, "Error while put params to loc", e);
		}
		params.put("loc", loc.toString());
		parser = new GetFilledPlansParser();
	}

	@Override
	public ArrayList<EventData> execute(final ResultReceiver receiver) {
		final ArrayList<EventData> plans = super.execute(receiver);

		// The helper is obtained per call and released in finally, so each getHelper is paired
		// with releaseHelper even when the insert fails. A SQLException is only logged, and the
		// parsed plans are still returned.
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(),
				DatabaseHelper.class);
		try {
			helper.getEventDao().insertEvents(plans);
		} catch (SQLException e) {
			LogUtil.log(TAG, "SQLException while create if not exist", e);
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return plans;
	}

}
