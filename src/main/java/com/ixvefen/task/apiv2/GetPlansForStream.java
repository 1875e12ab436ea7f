/*
 * Enriches a caller-supplied list of events for the stream and returns that same list, changed in
 * place. It first gathers distinct activity, venue, user and event ids from events that are
 * neither calendar events nor "FB_ID_" ids. It fetches those through four commands, saves each
 * such event locally, and attaches image, activity name, location and author by scanning the
 * fetched lists. It then runs the status and likes commands over every event and derives each
 * event's like count and favorite flag.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetPlansForStream extends GetCannonballRestCommand<ArrayList<EventData>> {

	private static final String TAG = GetPlansForStream.class.getSimpleName();
	private ArrayList<EventData> events;

	public GetPlansForStream(Context context, ArrayList<EventData> events, boolean ignoreEventsFromCalendar, long startMin) {
		super("", context);
		this.events = events;
	}

	@Override
	public ArrayList<EventData> execute(ResultReceiver receiver) {
		long time = System.currentTimeMillis();
		ArrayList<Integer> activityIds = new ArrayList<Integer>();
		ArrayList<String> eventIds = new ArrayList<String>();
		ArrayList<Integer> venueIds = new ArrayList<Integer>();
		ArrayList<String> userIds = new ArrayList<String>();

		for (EventData event : events) {
			// Calendar events and ids starting with "FB_ID_" are left out of both the id gathering
			// and the enrichment loop below.
			if (!event.isCalendarEvent() && !event.getEid().startsWith("FB_ID_")) {
				// Zero ids count as absent, and the contains checks keep each list free of
				// duplicates. For example, three events with aid 7 yield a single 7.
				if ((event.getAid() != 0) && !activityIds.contains(event.getAid())) {
					activityIds.add(event.getAid());
				}

				if ((event.getVid() != 0) && !venueIds.contains(event.getVid())) {
					venueIds.add(event.getVid());
				}

				if ((event.getUuid() != null) && !userIds.contains(event.getUuid())) {
					userIds.add(event.getUuid());
				}

				if ((event.getEid() != null) && !eventIds.contains(event.getEid())) {
					eventIds.add(event.getEid());
				}
			}

		}

		// The four lookups run one after another on this thread, each with a null first argument.
		// Their results are only matched against events below.
		ArrayList<CannonballActivity> activities = new GetAllActivitiesCommand(null, activityIds).execute(receiver);
		ArrayList<LocationData> venues = new GetVenuesCommand(null, venueIds).execute(receiver);
		ArrayList<CannonballUserData> users = new GetAllUsersCommand(null, userIds).execute(receiver);
		ArrayList<PlanMedia> planMedia = new GetPlanMediaUpidsCommand(null, eventIds, false).execute(receiver);
		// This helper is paired with the releaseHelper call near the end of execute.
		DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

		for (EventData event : events) {
			if (!event.isCalendarEvent() && !event.getEid().startsWith("FB_ID_")) {

				String umid = event.getUmid();
				// The default image is computed from the start date only while none is set. It is
				// done before the save so the stored row includes it.
				if (event.getDefaultImage() == 0)
					event.setDefaultImage(DateUtil.getDefaultImage(App.getContext(), event.getStartDate()));

				try {
					// Saved before the lookups below set image, activity, location and author, so
					// this write sees the event as received plus its default image.
					helper.getEventDao().createOrUpdate(event);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Linear scan per event, where the last matching media wins if several share the
				// umid. The other three loops work the same way.
				for (PlanMedia media : planMedia) {
					if (media.getUmid().equals(umid)) {
						event.setImg(media.getUri());
					}
				}

				for (CannonballActivity activity : activities) {
					if (activity.getAid().intValue() == event.getAid()) {
						event.setActivity(activity.getName());
					}
				}

				for (LocationData venue : venues) {
					// Venue ids are strings here and are parsed to int for comparison, so a
					// non-numeric vid throws NumberFormatException.
					if (Integer.parseInt(venue.getVid()) == event.getVid()) {
						event.setLocation(venue);
					}
				}

				for (CannonballUserData user : users) {
					if (user.getUuid().equals(event.getUuid())) {
						event.setAuthor(user);
					}
				}
			}
		}

		// These run over every event, calendar ones included. The loop below reads getLikes() only
		// after both calls.
		new GetMultiPlanStatusCommand(App.getContext(), events).execute(receiver);
		new GetAllPlanLikesCommand(App.getContext(), events).execute(receiver);

		for (EventData event : events) {
			// set like count
			event.setFavoriteCount(event.getLikes().size());

			// check if it user like this plan
			String userId = LoginManager.getInstance().getCurrentUserData().getUuid();
			// The flag is only ever set to true here, never cleared.
			for (PlanLike planLike : event.getLikes()) {
				if (userId.equals(planLike.getUserId())) {
					event.setFavorite(true);
				}
			}
		}

		OpenHelperManager.releaseHelper();

		// Elapsed wall time in milliseconds.
		time = System.currentTimeMillis() - time;
		LogUtil.log(TAG, time + " GetPlansForStream milisecond");

		return events;
	}
}
