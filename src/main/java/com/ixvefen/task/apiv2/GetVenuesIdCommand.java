/*
 * Returns one venue by ID. It checks the local database first, then falls back to the server and
 * caches what the server returns. A caller may pass its own database helper; otherwise the command
 * acquires one and releases it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.LocationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetVenuesIdParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetVenuesIdCommand extends GetCannonballRestCommand<LocationData>  {

	private int id;

	/**
	 * When set, this is the caller's helper. It is used as given and never released here.
	 */
	private DatabaseHelper helper;

	/**
	 * Acquires its own helper from OpenHelperManager for each execution.
	 */
	public GetVenuesIdCommand(Context context, int id) {
		super("venues?id={id}", context);
		this.id = id;
		params.put("id", String.valueOf(id));
		parser =  new GetVenuesIdParser();
	}

	/**
	 * The caller keeps ownership of helper and must release it.
	 */
	public GetVenuesIdCommand(Context context, int id, DatabaseHelper helper) {
		super("venues?id={id}", context);
		this.id = id;
		params.put("id", String.valueOf(id));
		parser =  new GetVenuesIdParser();
		this.helper = helper;
	}


	@Override
	public LocationData execute(ResultReceiver resultReceiver) {
		LocationData result;
		DatabaseHelper dbHelper;
		dbHelper = helper;
		// Only a helper acquired here is released in finally, so a caller's helper is left
		// untouched.
		boolean acquired = dbHelper == null;
		if (acquired) {
			dbHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		}
		try {

			// A locally cached venue returns at once, with no request.
			result = dbHelper.getLocationDao().getLocationById(id);

			if (result == null) {
				result = super.execute(resultReceiver);
				dbHelper.getLocationDao().insertLocation(result);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			// On a database error the network result is returned without being cached.
			result = super.execute(resultReceiver);
		} finally {
			if (acquired) {
				OpenHelperManager.releaseHelper();
			}
		}

		return result;
	}
}
