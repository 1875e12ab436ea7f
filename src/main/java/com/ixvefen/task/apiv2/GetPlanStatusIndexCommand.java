/*
 * Lists every status for one plan, either from the local status table or from the plan-status
 * endpoint, whose rows are persisted. With extra set, each status is paired with its user from
 * GetUserCommand, and the status is also copied onto that user as text. The helper is released in
 * finally.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlansStatusParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetPlanStatusIndexCommand extends GetCannonballRestCommand<ArrayList<PlanStatus>> {
	private boolean extra;
	private boolean fromDb;
	private String upid;

	public GetPlanStatusIndexCommand(Context context, String user, String plan, Long startMin, Long startMax, boolean fromDb, boolean extra) {
		this(context, user, plan, startMin, startMax, fromDb);
		this.extra = extra;
	}

	public GetPlanStatusIndexCommand(Context context, String user, String plan, Long startMin, Long startMax, boolean fromDb) {
		super(String.format("plan-status/index?plan={planId}"), context);
		this.fromDb = fromDb;
		extra = true;
		// upid holds the plan id for the database branch, where it is the lookup key.
		upid = plan;
		params.put("planId", plan);
		parser = new PlansStatusParser();
	}

	@Override
	public ArrayList<PlanStatus> execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<PlanStatus> statusesTemp = new ArrayList<>();
		try {
		if (fromDb) {
			try {
				statusesTemp.addAll(helper.getStatusDao().getStatussById(upid));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			statusesTemp.addAll(super.execute(resultReceiver));
			try {
				helper.getStatusDao().insertStatuss(statusesTemp);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (extra) {
			for (PlanStatus stat : statusesTemp) {
				GetUserCommand getUserCommand = new GetUserCommand(App.getContext(), stat.getUuid());
				CannonballUserData user = getUserCommand.execute(resultReceiver);
				// The numeric status becomes text, so status 2 becomes "2". GetUserCommand must
				// return a non-null user here.
				user.setStatus(""+stat.getStatus());
				stat.setUser(user);
			}
		}

		} finally {
			OpenHelperManager.releaseHelper();
		}
		return statusesTemp;
	}
}
