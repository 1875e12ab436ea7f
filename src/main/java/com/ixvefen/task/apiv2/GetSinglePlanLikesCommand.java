/*
 * Fetches the likes of one plan from the server and, when a list comes back, mirrors it into the
 * local database. The likes stored on the matching event are deleted first, then each fetched like
 * is inserted or updated, so the stored set tracks the server's.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.db.dao.EventDao;
import com.ixvefen.db.dao.PlanLikeDao;
import com.ixvefen.parser.apiv2.PlanLikesParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Get a list of plan likes of specific plan
 */
public class GetSinglePlanLikesCommand extends GetCannonballRestCommand<ArrayList<PlanLike>> {

	private static final String PARAM_NAME = "planId";

	private String planId;

	public GetSinglePlanLikesCommand(Context context, String planId) {
		// With PARAM_NAME this formats to "plan-likes/index?upid={planId}", so the path
		// placeholder and the params key are the same string.
		super(String.format("plan-likes/index?upid={%s}", PARAM_NAME), context);
		this.planId = planId;
		params.put(PARAM_NAME, this.planId);
		parser = new PlanLikesParser();
	}

	@Override
	public ArrayList<PlanLike> execute(ResultReceiver resultReceiver) {
		// OrmLite reference-counts the helper, so this getHelper must be balanced by the
		// releaseHelper before returning.
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<PlanLike> result = super.execute(resultReceiver);

		// A null result skips the local sync, so stored likes stay as they were.
		if (result != null) {
			try {
				PlanLikeDao planLikeDao = dbHelper.getPlanLikeDao();
				EventDao eventDao = dbHelper.getEventDao();
				EventData eventData = eventDao.getEventById(planId);
				// Removing the event's existing likes before the upserts drops likes that the
				// server no longer returns.
				planLikeDao.delete(eventData.getLikes());
				for(PlanLike like: result) {
					planLikeDao.createOrUpdate(like);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		OpenHelperManager.releaseHelper();
		return result;
	}
}
