/*
 * Fetches venues for a list of integer IDs in one request and stores every returned venue in the
 * local database.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.LocationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.VenueIdArrayParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

public class GetVenuesCommand extends GetCannonballRestCommand<ArrayList<LocationData>> {

	public GetVenuesCommand(Context context, ArrayList<Integer> id) {
		super("venues/index?ids={ids}", context);
		// The ID list is serialised as a JSON array, so IDs 1, 2 and 3 give ids=[1,2,3].
		params.put("ids", new JSONArray(id).toString());
		parser =  new VenueIdArrayParser();
	}

	@Override
	public ArrayList<LocationData> execute(ResultReceiver resultReceiver) {
		DatabaseHelper dbHelper;
		ArrayList<LocationData> result = new ArrayList<>();
		dbHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

		try {

			result = super.execute(resultReceiver);
			// Every fetched venue is inserted, which lets later GetVenuesIdCommand calls find it
			// locally.
			dbHelper.getLocationDao().insertLocations(result);

		} catch (SQLException e) {
			e.printStackTrace();
			// A database error causes the request to be sent a second time, and that result is
			// returned without being stored.
			result = super.execute(resultReceiver);
		} finally {
			OpenHelperManager.releaseHelper();

		}

		return result;
	}

}
