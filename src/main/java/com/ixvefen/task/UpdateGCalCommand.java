/*
 * Pushes an event's current title, times, location, time zone and tag to every device calendar
 * entry stored for it. The values are built once. The local database then supplies every saved
 * calendar-event URI for the event id, and each one is updated with the same values. The result is
 * always 0, whether or not anything was updated.
 */
package com.ixvefen.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import java.util.TimeZone;

public class UpdateGCalCommand implements Command<Integer> {

	private EventData event;
	private static final String TAG = UpdateGCalCommand.class.getSimpleName();

	public UpdateGCalCommand(EventData event) {
		this.event = event;
	}

	@Override
	public Integer execute(ResultReceiver receiver) {

		ContentValues cv = new ContentValues();		
		cv.put(CalendarContract.Events.TITLE, event.getActivity());
		cv.put(CalendarContract.Events.DTSTART, event.getStartDate()*1000l);
		// A zero end date is replaced by start plus 45 minutes (2700 s); both values are then
		// turned from seconds into milliseconds.
		cv.put(CalendarContract.Events.DTEND, (event.getEndDate() == 0 ? event.getStartDate()+45*60 : event.getEndDate())*1000l);
		// A missing location gives an empty string, not a null name.
		cv.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation() != null ? event.getLocation().getName() : "");
		cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		cv.put(CalendarContract.Events.DESCRIPTION, "from_CB"+event.getEid());

		Context context = App.getContext();
		ContentResolver contentResolver = context.getContentResolver();

		DatabaseHelper mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		ArrayList<EventGcalMetaData> result = null;
		try {
			result = mHelper.getGcalDao().getEventMetaByEventId(event.getEid());
			// An event with no stored links leaves this loop empty, and nothing is written.
			for(EventGcalMetaData item : result) {
				contentResolver.update(Uri.parse(item.getEventUri()), cv, null, null);
			}
		} catch (SQLException e) {
						// A database error skips the remaining updates and is only logged; the
						// helper is still released below.
						LogUtil.log(TAG, "Error occur while runing " + TAG, e);
		} finally {
            OpenHelperManager.releaseHelper();
        }
		return 0;
	}
}
