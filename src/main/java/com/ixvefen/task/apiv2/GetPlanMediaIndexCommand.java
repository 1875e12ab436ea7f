/*
 * Lists the media for one plan, either from the local table by upid or from the plan-media index
 * endpoint, whose items are persisted. With extra set, each item gets its user from
 * GetUserCommand, one request per item. The helper is released in finally, so it is freed even if
 * a lookup throws.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetPlanMediaParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetPlanMediaIndexCommand extends GetCannonballRestCommand<ArrayList<PlanMedia>> {
	private boolean extra;
	private boolean fromDb;
	private String upid;
	/**
	 * Kept so that the per-item user lookups run with the caller's context rather than
	 * App.getContext().
	 */
	private Context context;

	public GetPlanMediaIndexCommand(Context context, String plan, boolean fromDb, boolean extra) {
		this(context, plan, fromDb);
		this.extra = extra;
	}

	public GetPlanMediaIndexCommand(Context context, String plan, boolean fromDb) {
		super(String.format("plan-media/index?upid={upid}"), context);
		this.upid = plan;
		this.fromDb = fromDb;
		// Starts as true; the four-argument constructor overwrites it after this constructor
		// returns.
		extra = true;
		this.context = context;

		params.put("upid", plan);

		parser = new GetPlanMediaParser();
	}

	@Override
	public ArrayList<PlanMedia> execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<PlanMedia> planMedias = new ArrayList<>();
		try {
		if (fromDb) {
			try {
				planMedias.addAll(helper.getPlanMediaDao().getPlanMediaByUpid(upid));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			planMedias.addAll(super.execute(resultReceiver));
			try {
				helper.getPlanMediaDao().insertPlanMultimedia(planMedias);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (extra) {
			for (PlanMedia planM : planMedias) {
				GetUserCommand getUserCommand = new GetUserCommand(context, planM.getUuid());
				CannonballUserData user = getUserCommand.execute(resultReceiver);
				planM.setUser(user);
			}
		}

		} finally {
			OpenHelperManager.releaseHelper();
		}
		return planMedias;
	}
}
