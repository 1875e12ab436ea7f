/*
 * Fetches the feed network list, merges it into the local database and returns the full stored
 * table rather than only the server's reply.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.FeedNetwork;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.FeedNetworkIndexParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetFeedNewtorkIndexCommand extends
		GetCannonballRestCommand<ArrayList<FeedNetwork>> {
	private static final String TAG = GetFeedNewtorkIndexCommand.class
			.getSimpleName();

	public GetFeedNewtorkIndexCommand(final Context context) {
		super("feed-networks/index", context);
		parser = new FeedNetworkIndexParser();
	}

	@Override
	public ArrayList<FeedNetwork> execute(final ResultReceiver receiver) {
		final ArrayList<FeedNetwork> result = super.execute(receiver);
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(),
				DatabaseHelper.class);
		try {
			helper.getFeedNetworkDao().insertFeedNetworks(result);
			// The parsed list is emptied and refilled from queryForAll, so networks stored earlier
			// but absent from the reply are returned too. If queryForAll fails after the clear, an
			// empty list comes back; if the insert fails, the parsed list is returned unchanged.
			result.clear();
			result.addAll(helper.getFeedNetworkDao().queryForAll());
		} catch (SQLException e) {
			LogUtil.log(TAG, "Error while insert networks ", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return result;
	}
}
