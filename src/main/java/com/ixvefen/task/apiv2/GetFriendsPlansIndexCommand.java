/*
 * Fetches the plans a given friend takes part in, but returns them as stored events rather than as
 * parsed. execute runs the request, writes the raw reply kept in shared preferences into the
 * database through DataUtil, queries the stored events whose uuid is the friend's, and hands their
 * eids to GetPlansFromBase to build the returned list.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetFilledPlansParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetFriendsPlansIndexCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
	private static final String TAG = GetPlansIndexWithoutLocationCommand.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	private String mUuid;

	public GetFriendsPlansIndexCommand(Context context, String uuid) {
		// The uuid is placed inside the JSON array in the path as given.
		super("plans/index/groups/[\"friends\"]/friends/[\"" + uuid + "\"]/v/2047", context);
		this.mUuid = uuid;
		parser = new GetFilledPlansParser();
	}

	/**
	 * The fetched server result is stored, then the returned list is rebuilt from stored events
	 * whose uuid matches this one.
	 */
	@Override
	public ArrayList<EventData> execute(ResultReceiver receiver) {
		ArrayList<EventData> result = super.execute(receiver);
		// Reads the response text from the shared preferences file named by
		// GetFilledPlansParser.RESPONSE_STRING, under the key "responseString", defaulting to
		// empty when the key is missing.
		DataUtil.saveDataToDatabase(App.getContext(), App.getContext()
				.getSharedPreferences(GetFilledPlansParser.RESPONSE_STRING, 0).getString("responseString", ""));
		DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<String> ids = new ArrayList<String>();

		try {
			QueryBuilder<EventData, Integer> qb = db.getEventDao().queryBuilder();
			qb.where().eq("uuid", mUuid);
			List<EventData> eventsList = qb.query();

			for (EventData event : eventsList) {
				ids.add(event.getEid());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}

		// The list from the server call is replaced; if the query failed, ids is empty or partial
		// and the rebuilt list follows it.
		result = GetPlansFromBase.getEventsFromBase(ids);

		return result;
	}
}
