/*
 * Reads the status that the plan's author has on that plan from the local status table; no network
 * request is made even though the class extends the REST command base. The path is empty, and
 * execute returns the status as a string.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetPlanAuthorStatusFromDBCommand extends GetCannonballRestCommand<String> {

	private EventData event;

	public GetPlanAuthorStatusFromDBCommand(Context context, EventData event) {
		super("", context);
		this.event = event;
	}

	@Override
	public String execute(ResultReceiver receiver) {
		DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

		// If the query throws, the status of the freshly created PlanStatus is returned instead.
		PlanStatus result = new PlanStatus();
		try {
			result = db.getStatusDao().getAuthorStatus(event.getEid(), event.getUuid());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return String.valueOf(result.getStatus());
	}

}
