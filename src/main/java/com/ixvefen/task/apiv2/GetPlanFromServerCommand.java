/*
 * Resolves a full plan for an event id, reading the local event table first and falling back to
 * the server. A missing row triggers GetPlansCommand, which also inserts it.
 * GetEventInformationCommand then fills in the details. The result is marked full and not viewed
 * before it is written back.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class GetPlanFromServerCommand extends GetCannonballRestCommand<EventData> {

	private String eventId;

	public GetPlanFromServerCommand(Context context, String eventId) {
		super("", context);
		this.eventId = eventId;
	}

	@Override
	public EventData execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

		EventData event= new EventData();
		try {
			//try get event from db
			event = helper.getEventDao().getEventById(eventId);
			if (event == null){
				event =new GetPlansCommand(App.getContext(), eventId).execute(resultReceiver);
			}
			event =new GetEventInformationCommand(App.getContext(), event, false).execute(resultReceiver);

			event.setIsViewed(false);
			event.setIsFull(true);

			helper.getEventDao().update(event);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Pairs with getHelper at the top, so the helper reference is released even when a
			// database call throws.
			OpenHelperManager.releaseHelper();
		}
		return event;
	}
}
