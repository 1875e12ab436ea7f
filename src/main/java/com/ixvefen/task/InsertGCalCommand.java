/*
 * Adds or updates a device calendar entry for one app event in each calendar the user ticked. The
 * device's calendar ids are read first, and checkedItems is matched to them by position. For each
 * ticked calendar, the local database is asked whether this event already has a stored
 * calendar-event URI. If it has none, a new calendar row is inserted and its URI is saved.
 * Otherwise the first stored URI is updated with the event's current values.
 */
package com.ixvefen.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;
import android.provider.CalendarContract;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventGcalMetaData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class InsertGCalCommand implements Command<Integer> {

	private static final String TAG = InsertGCalCommand.class.getSimpleName();

	private EventData event;
	/**
	 * One flag per calendar, in the same order as the rows the calendar query returns.
	 */
	private boolean[] checkedItems;

	public InsertGCalCommand(EventData event, boolean[] checkedItems) {
		this.event = event;
		this.checkedItems = checkedItems;
	}

	@Override
	public Integer execute(ResultReceiver receiver) {

		Context context = App.getContext();

		ContentResolver contentResolver = context.getContentResolver();

		// Asks only for the _id column of every calendar; the loop below copies those ids into
		// CalIds in cursor order.
		Cursor cursor = contentResolver.query(Uri.parse("content://com.android.calendar/calendars"), (new String[] { "_id"}), null, null, null); 
		cursor.moveToFirst();

		int count = cursor.getCount();
		int[] CalIds = new int[count];

		for(int i = 0; i < CalIds.length; i++)
		{
			CalIds[i] = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
		
		// cv is created once and reused for every ticked calendar, so each put overwrites the
		// value left by the previous pass.
		ContentValues cv = new ContentValues();
		boolean inserted = false;
		// Flags are matched to calendars by index, so they are applied only when the two counts
		// are equal. Otherwise nothing is written and 0 is still returned.
		if(count == checkedItems.length) {
			for(int i= 0; i<CalIds.length; i++) {
				if(checkedItems[i]) {
					// The helper is fetched and released around each DAO call. If the lookup
					// throws, result stays empty and the event is inserted.
					DatabaseHelper mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
					ArrayList<EventGcalMetaData> result = new ArrayList<EventGcalMetaData>();
					try {
						result = mHelper.getGcalDao().getEventMetaByEventId(event.getEid());
					}
					catch (SQLException e) {
						LogUtil.log(TAG, "Error while insert", e);
					} finally {
						OpenHelperManager.releaseHelper();
					}
					// inserted makes every ticked calendar after the first insertion also insert.
					// Without it, the next calendar would find the URI just saved and update that
					// entry instead of getting its own.
					if (result.size() == 0 || inserted) {
						cv.put(CalendarContract.Events.CALENDAR_ID, CalIds[i]);
						cv.put(CalendarContract.Events.TITLE, event.getActivity());
						// Event times are held in seconds and the provider takes milliseconds.
						cv.put(CalendarContract.Events.DTSTART, event.getStartDate()*1000l);
						// A zero end date means the event lasts 45 minutes, e.g. start 1000 gives
						// end 1000+2700=3700 s, stored as 3700000 ms.
						cv.put(CalendarContract.Events.DTEND, (event.getEndDate() == 0 ? event.getStartDate()+45*60 : event.getEndDate())*1000l);
						cv.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation().getName());
						cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
						cv.put(CalendarContract.Events.DESCRIPTION, "from_CB"+event.getEid());
						Uri newevent = contentResolver.insert(Uri.parse("content://com.android.calendar/events"), cv);

						EventGcalMetaData gcalEvent = new EventGcalMetaData();
						gcalEvent.setEid(event.getEid());
						gcalEvent.setEventUri(newevent.toString());
						// The new row's URI is stored against the event id, so later runs and
						// UpdateGCalCommand can find it.
						inserted = true;
						mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
						try {
							mHelper.getGcalDao().insertGcalDao(gcalEvent);
						} catch (SQLException e) {
							LogUtil.log(TAG, "Error while insert", e);
						} finally {
							OpenHelperManager.releaseHelper();
						}
					}
					else {
						// Only the first stored link is updated, and CALENDAR_ID is not set in
						// this branch.
						EventGcalMetaData gcalEvent = result.get(0);
						cv.put(CalendarContract.Events.TITLE, event.getActivity());
						cv.put(CalendarContract.Events.DTSTART, event.getStartDate()*1000l);
						cv.put(CalendarContract.Events.DTEND, (event.getEndDate() == 0 ? event.getStartDate()+45*60 : event.getEndDate())*1000l);
						cv.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation().getName());
						cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
						cv.put(CalendarContract.Events.DESCRIPTION, "from_CB"+event.getEid());
					    contentResolver.update(Uri.parse(gcalEvent.getEventUri()), cv, null, null);
					}
				}
			}
		}
		return 0;
	}
}
