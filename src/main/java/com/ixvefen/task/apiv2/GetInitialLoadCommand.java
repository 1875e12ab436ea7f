/*
 * Brings a batch of plans into the local database and fills in their related data. execute saves
 * the events that are new or need reloading, then runs one GetPlanWorker per saved event on a
 * two-thread pool to fetch invitations and media. The uuids the workers collect join the authors'
 * uuids, and users, activities and venues are then fetched one after another. The list passed to
 * the constructor is returned, with isViewed cleared on the saved events.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GetInitialLoadCommand extends
		GetCannonballRestCommand<ArrayList<EventData>> {
	private static final int THREADS_NUMBER = 2;
	private boolean refresh;
	private ArrayList<EventData> events;
	private ArrayList<String> ids;

	public GetInitialLoadCommand(Context context, ArrayList<EventData> events, boolean refresh) {
		super("", context);
		this.refresh = refresh;
		this.events = events;
		this.ids = new ArrayList<String>();
		// The eids are collected once here so that execute can load all stored copies in one
		// query.
		for (EventData event : events) {
			ids.add(event.getEid());
		}
	}

	@Override
	public ArrayList<EventData> execute(ResultReceiver receiver) {
		DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(),
				DatabaseHelper.class);
		ArrayList<Integer> actIds = new ArrayList<Integer>();
		ArrayList<Integer> venuesIds = new ArrayList<Integer>();
		ArrayList<String> usersIds = new ArrayList<String>();
		ArrayList<EventData> fromDb = new ArrayList<EventData>();
		
		List<Callable<ArrayList<String>>> tasks = new ArrayList<Callable<ArrayList<String>>>();
		
		try {
			fromDb.addAll(db.getEventDao().getEventsByListId(ids));
			for (EventData eventData : events) {
				// contains and indexOf rely on EventData's equals to match an incoming event to
				// its stored copy.
				if(fromDb.contains(eventData) ){
					// Stored plans are reloaded only when incomplete or outdated on refresh
					if (!fromDb.get(fromDb.indexOf(eventData)).getIsFull() || (refresh && fromDb.get(fromDb.indexOf(eventData)).getTimestamp() < eventData.getTimestamp())) {
						// With a full stored copy at timestamp 100 and an incoming one at 200,
						// this branch runs only when refresh is true; a stored copy that is not
						// full is reloaded either way.
						eventData.setIsViewed(false);
						actIds.add(Integer.valueOf(eventData.getAid()));
						venuesIds.add(Integer.valueOf(eventData.getVid()));
						usersIds.add(eventData.getUuid());
						db.getEventDao().createOrUpdate(eventData);

						tasks.add(new GetPlanWorker(eventData, receiver));

					}
				} else {
					// An event with no stored copy is always saved and always gets a worker.
					eventData.setIsViewed(false);
					actIds.add(Integer.valueOf(eventData.getAid()));
					venuesIds.add(Integer.valueOf(eventData.getVid()));
					usersIds.add(eventData.getUuid());
					db.getEventDao().createOrUpdate(eventData);

					tasks.add(new GetPlanWorker(eventData, receiver));
				}
				
			}

		} catch (SQLException e) {

			// An SQLException ends the loop early; workers already queued still run below, and the
			// remaining events are neither saved nor fetched.
			e.printStackTrace();
		}

		ExecutorService executor = Executors
				.newFixedThreadPool(THREADS_NUMBER);


		try {
			// invokeAll blocks until every worker has finished or failed, with at most two running
			// at once.
			List<Future<ArrayList<String>>> futureList = executor
					.invokeAll(tasks);

			for (Future<ArrayList<String>> f : futureList) {
				// If a worker failed, get throws ExecutionException; that worker is skipped and
				// later workers' uuids are still added.
				ArrayList<String> result = null;
				try {
					result = f.get();
				} catch (ExecutionException e) {

					e.printStackTrace();
				}
				if (result != null) {
					// Worker results are appended as they are, so a uuid found by two workers
					// appears twice in usersIds.
					usersIds.addAll(result);
				}
			}

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); 
			e.printStackTrace();
		}
		
		executor.shutdown();

		// These three lookups run only after the pool is done, so they see every uuid the workers
		// gathered.
		new GetAllUsersCommand(App.getContext(), usersIds).execute(receiver);
		new GetAllActivitiesCommand(App.getContext(), actIds)
				.execute(receiver);
		new GetVenuesCommand(App.getContext(), venuesIds)
				.execute(receiver);

		OpenHelperManager.releaseHelper();

		return events;
	}

	/**
	 * Fetches one event's invitations and media index, plus its media item when it has a umid, and
	 * returns the distinct uuids of invitees, inviters and media authors; context is the outer
	 * command's field.
	 */
	private class GetPlanWorker implements Callable<ArrayList<String>> {
		private ResultReceiver receiver;
		private EventData event;

		public GetPlanWorker(EventData event, ResultReceiver receiver) {
			this.receiver = receiver;
			this.event = event;
		}

		@Override
		public ArrayList<String> call() throws Exception {
			ArrayList<String> usersIds = new ArrayList<String>();
			GetPlanInviteIndexCommand getInvitation = new GetPlanInviteIndexCommand(
					context, null, event.getEid(), null, null, false, false);

			GetPlanMediaIndexCommand getPlanMediaIndex = new GetPlanMediaIndexCommand(
					context, event.getEid(), false, false);

			if (event.getUmid() != null) {
				GetPlanMediaCommand getPlanMedia = new GetPlanMediaCommand(
						context, event.getUmid());
				// The media item's return value is not kept.
				getPlanMedia.execute(receiver);
			}

			ArrayList<InvitationData> resultInvitation = getInvitation
					.execute(receiver);
			for (InvitationData invitation : resultInvitation) {
				// The contains checks keep each uuid only once within this worker.
				if (!usersIds.contains(invitation.getUuid())) {
					usersIds.add(invitation.getUuid());
				}
				if (!usersIds.contains(invitation.getInviter())) {
					usersIds.add(invitation.getInviter());
				}
			}
			ArrayList<PlanMedia> resultMedia = getPlanMediaIndex
					.execute(receiver);
			for (PlanMedia planMedia : resultMedia) {
				if (!usersIds.contains(planMedia.getUuid())) {
					usersIds.add(planMedia.getUuid());
				}
			}
			return usersIds;
		}
	}

}
