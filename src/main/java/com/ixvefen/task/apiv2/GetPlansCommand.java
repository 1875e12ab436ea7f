/*
 * Fetches one plan by id from the plans endpoint and stores it locally only if no row with that id
 * exists yet. It returns the fetched event either way, and a database failure is only logged.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlanParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetPlansCommand extends GetCannonballRestCommand<EventData> {

	private static final String TAG = GetPlansCommand.class.getSimpleName();

	public GetPlansCommand(Context context, String id) {
		super("plans?id={id}", context);

		params.put("id", id);
		parser = new PlanParser();
	}

	@Override
	public EventData execute(ResultReceiver resultReceiver) {
		EventData event = super.execute(resultReceiver);
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		try {
			// createIfNotExists leaves an existing row with the same id unchanged, so a newer
			// server copy is not written here.
			helper.getEventDao().createIfNotExists(event);
		} catch (SQLException e) {
			LogUtil.log(TAG, "SQLException while create if not exist", e);
			e.printStackTrace();
		}  finally {
			OpenHelperManager.releaseHelper();
		}
		return event;
	}
}
