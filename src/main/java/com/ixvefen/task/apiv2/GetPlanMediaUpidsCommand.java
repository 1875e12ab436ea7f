/*
 * Lists media for several plans in one request by putting the quoted, comma-joined plan ids into
 * the path. It then follows the same database-or-network and user-enrichment steps as the
 * single-plan index command.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetPlanMediaParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetPlanMediaUpidsCommand extends GetCannonballRestCommand<ArrayList<PlanMedia>> {
	private boolean extra;
	private boolean fromDb;
	private String upid;
	private Context context;

	public GetPlanMediaUpidsCommand(Context context, ArrayList<String> plan, boolean fromDb, boolean extra) {
		this(context, plan, fromDb);
		this.extra = extra;
	}

	public GetPlanMediaUpidsCommand(Context context, ArrayList<String> plans, boolean fromDb) {
		// For plans a and b the join gives "a","b", so the path ends in ["a","b"]; an empty list
		// gives [""].
		super(String.format("plan-media/index/upid/[%s]", "\"" + TextUtils.join("\",\"", plans) + "\""), context);
		// The same quoted, joined string is the lookup key when fromDb is set.
		this.upid = "\"" + TextUtils.join("\",\"", plans) + "\"";
		this.fromDb = fromDb;
		extra = true;
		this.context = context;

		params.put("upid", upid);

		parser = new GetPlanMediaParser();
	}

	@Override
	public ArrayList<PlanMedia> execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<PlanMedia> planMedias = new ArrayList<>();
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
		// With extra set, one GetUserCommand runs per media item, so the number of requests grows
		// with the result size.
		if (extra) {
			for (PlanMedia planM : planMedias) {
				GetUserCommand getUserCommand = new GetUserCommand(context, planM.getUuid());
				CannonballUserData user = getUserCommand.execute(resultReceiver);
				planM.setUser(user);
			}
		}

		OpenHelperManager.releaseHelper();
		return planMedias;
	}
}
