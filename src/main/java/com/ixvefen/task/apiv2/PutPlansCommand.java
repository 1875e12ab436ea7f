/*
 * Updates a plan on the server by PUT. The aid, start and end dates, and optional vid and umid are
 * packed as JSON into the plan query variable. The returned plan is parsed, its venue is fetched
 * when it has one, and the result is written to the local event table.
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

import org.json.JSONException;
import org.json.JSONObject;

public class PutPlansCommand extends PutCannonballRestCommand<EventData> {

	private static final String TAG = PutPlansCommand.class.getSimpleName();

	public PutPlansCommand(Context context, String pid, int aid, String vid,
			long startDate, long endDate, String umid) {
		super("plans?id={id}&plan={plan}", context);
		final JSONObject value = new JSONObject();
		try {
			value.put("aid", aid);
			value.put("startDate", startDate);
			value.put("endDate", endDate);
			// A null vid or umid is left out of the JSON rather than sent as null.
			if (vid != null) {
				value.put("vid", vid);
			}
			if (umid != null) {
				value.put("umid", umid);
			}
		} catch (JSONException e) {
			// After a JSONException the plan variable still gets whatever fields were put before
			// it.
			LogUtil.log(TAG, "Error while put params to plan");
		}
		this.params.put("id", pid);
		this.params.put("plan", value.toString());

		this.parser = new PlanParser();
	}

	@Override
	public EventData execute(ResultReceiver resultReceiver) {
		EventData result = super.execute(resultReceiver);
		// A vid of 0 is treated as no venue, so no extra request is made.
		if (result.getVid() != 0) {
			result.setLocation(new GetVenuesIdCommand(App.getContext(), result
					.getVid()).execute(resultReceiver));
		}

		// A SQLException is only printed. The server result is returned either way, and the helper
		// is released in finally.
		DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(),
				DatabaseHelper.class);
		try {
			db.getEventDao().update(result);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}
}
