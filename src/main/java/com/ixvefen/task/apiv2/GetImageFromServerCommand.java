/*
 * Fetches a photo for an event by searching the photo index with the event's activity name as the
 * keyword, then writes the event back to the database. PhotoServerParser receives both the
 * activity and the same event, and execute stores the event the request returns through the DAO's
 * update, which changes an existing row only.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.PhotoServerParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetImageFromServerCommand extends GetCannonballRestCommand<EventData> {

	private EventData mEvent;

	public GetImageFromServerCommand(Context context, EventData event) {
		super("photo/index?keywords=[\"" + event.getActivity() + "\"]", context);
		mEvent = event;
		parser = new PhotoServerParser(event.getActivity(), mEvent);
	}

	@Override
	public EventData execute(ResultReceiver receiver) {
		mEvent = super.execute(receiver);

		DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		try {
			db.getEventDao().update(mEvent);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return mEvent;
	}

}
