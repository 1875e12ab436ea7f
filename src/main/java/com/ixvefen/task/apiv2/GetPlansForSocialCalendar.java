/*
 * Builds the social calendar as a list of months by merging locally stored plans with the events
 * returned by GetGCalCommand. Plans from the event table are enriched in three passes: an image
 * from their media, an author from GetUserCommand and an activity name from GetActivitiesCommand.
 * The merged list is sorted in the events' natural order and grouped into months by
 * EventsConverter.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.SocialMonth;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.GetGCalCommand;
import com.ixvefen.util.EventsConverter;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class GetPlansForSocialCalendar extends GetCannonballRestCommand<ArrayList<SocialMonth>> {

	private static final String TAG = GetPlansForSocialCalendar.class.getSimpleName();

	public GetPlansForSocialCalendar(Context context) {
		super("", context);
	}

	@Override
	public ArrayList<SocialMonth> execute(ResultReceiver resultReceiver) {
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
		ArrayList<EventData> planEvents = new ArrayList<>();

		// Runs before the database query and with a null receiver, so these events are fetched
		// even if the plan query fails.
		ArrayList<EventData> gCalEvents = new GetGCalCommand(null, null).execute(null);
		try {
			planEvents.addAll(helper.getEventDao().getEventsForSocialCalendar());
		} catch (SQLException e) {
			LogUtil.log(TAG, "An error occur while quering db for social calendar activity ", e);
		} finally {
			// Released before the enrichment loops, since each GetPlanMediaCommand below obtains
			// its own helper.
			OpenHelperManager.releaseHelper();
		}

		for (EventData event : planEvents) {
			String umid = event.getUmid();
			if (umid != null) {
				String imgUri = new GetPlanMediaCommand(App.getContext(), umid).execute(resultReceiver).getUri();
				event.setImg(imgUri);
			}
		}
		for (EventData event : planEvents) {
			String uid = event.getUuid();
			if (uid != null) {
				CannonballUserData user = new GetUserCommand(App.getContext(), uid).execute(resultReceiver);
				event.setAuthor(user);
			}
		}
		for (EventData event : planEvents) {
			int aid = event.getAid();
			// Plans with aid 0 are skipped and get no activity name.
			if (aid != 0) {
				CannonballActivity activity = new GetActivitiesCommand(App.getContext(), aid).execute(resultReceiver);
				event.setActivity(activity.getName());
			}
		}

		// These events are added after enrichment, so they get no image, author or activity
		// lookups.
		planEvents.addAll(gCalEvents);
		Collections.sort(planEvents);
		ArrayList<SocialMonth> socialMonths = EventsConverter.eventsToSocialMonths(planEvents);
		return socialMonths;
	}
}
