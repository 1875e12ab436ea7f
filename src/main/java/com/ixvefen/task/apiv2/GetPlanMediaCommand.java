/*
 * Returns one plan media item by its umid, reading the local table first and calling the
 * plan-media endpoint only on a miss, then storing the fetched item. If a database call throws, it
 * fetches from the network again without storing.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PlanMediaParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetPlanMediaCommand extends GetCannonballRestCommand<PlanMedia> {

	private static final String TAG = GetPlanMediaCommand.class.getSimpleName();

	private String umid;
	private DatabaseHelper helper;
	/**
	 * True only when this command obtained the helper itself; a helper passed in stays the
	 * caller's to release.
	 */
	private boolean ownsHelper;

	public GetPlanMediaCommand(Context context, String umid) {
		super("plan-media/umid/{umid}", context);

		this.umid = umid;
		params.put("umid", umid);

		parser = new PlanMediaParser();
		helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ownsHelper = true;
	}

	public GetPlanMediaCommand(Context context, String umid, DatabaseHelper helper) {
		super("plan-media/umid/{umid}", context);

		this.umid = umid;
		params.put("umid", umid);

		parser = new PlanMediaParser();
		this.helper = helper;
	}

	@Override
	public PlanMedia execute(ResultReceiver resultReceiver) {
		PlanMedia resultPlanMedia;
		try {
			resultPlanMedia = helper.getPlanMediaDao().getPlanMediaById(umid);
			if (resultPlanMedia == null) {
				resultPlanMedia = super.execute(resultReceiver);
				helper.getPlanMediaDao().insertPlanMedia(resultPlanMedia);
			}
		} catch (SQLException e) {
			LogUtil.log(TAG, "Error while db operation in GET planMedia execute ", e);
			resultPlanMedia = super.execute(resultReceiver);
		} finally {
			if (ownsHelper) {
				OpenHelperManager.releaseHelper();
				// Cleared after release so that a second execute on the same instance does not
				// release the helper again.
				ownsHelper = false;
			}
		}
		return resultPlanMedia;
	}
}
