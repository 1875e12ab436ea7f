/*
 * Reads events from the device calendar provider and turns them into EventData. Rows from
 * calendars not synced in Settings are skipped. Rows whose description marks them as created by
 * the app are linked in the gcal DAO to their eid, and any row whose URI the DAO already knows is
 * skipped. Upcoming or recurring events are converted, recurring ones are expanded into
 * occurrences, and metadata for single events is stored so later calls recognize them. The result
 * is optionally narrowed to a start range.
 */
package com.ixvefen.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;
import android.provider.CalendarContract;

import com.ixvefen.App;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventGcalMetaData;
import com.ixvefen.data.LocationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.CalendarRepetitionParser;
import com.ixvefen.util.CalendarUtil;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.Settings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetGCalCommand implements Command<ArrayList<EventData>> {

    private final static String TAG = GetGCalCommand.class.getSimpleName();
    /**
     * Optional inclusive bounds on an event's start, in seconds like EventData start dates. The
     * range filter applies only when both are non-null.
     */
    private Long startMin;
    private Long startMax;

    private static final int NOT_FOUND = -1;

    public GetGCalCommand(Long min, Long max) {
        startMin = min;
        startMax = max;
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver receiver) {

        ArrayList<EventData> resultList = new ArrayList<EventData>();
        ArrayList<EventGcalMetaData> metaList = new ArrayList<EventGcalMetaData>();
        Uri eventUri = Uri.parse("content://com.android.calendar/events");

        Context context = App.getContext();
        ContentResolver contentResolver = context.getContentResolver();
        CannonballUserData userData = LoginManager.getInstance().getCurrentUserData();

        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.RRULE
        };
        // Queries every event in the provider with no selection; calendar filtering happens row by
        // row below.
        Cursor result = contentResolver.query(eventUri, projection, null, null, null);

        int id;
        int birthdayCalendarId = NOT_FOUND;
        long dtstart;
        long dtend;
        String eventTitle;
        String eventLocation;
        String repRule;

        // Must be paired with releaseHelper, which happens in the outer finally block together
        // with closing the cursor.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        Settings settings = new Settings(context);


        boolean fromCalendar = false;
        try {
        while (result.moveToNext()) {
            int calId = result.getInt(result.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
            // Events of calendars not enabled in Settings are ignored before any other column is
            // read.
            if (!settings.isCalendarSynced(calId)) {
                continue;
            }
            id = result.getInt(result.getColumnIndex(CalendarContract.Events._ID));
            eventUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), id);
            eventTitle = result.getString(result.getColumnIndex(CalendarContract.Events.TITLE));
            String description = result.getString(result.getColumnIndex(CalendarContract.Events.DESCRIPTION));

            try {

                // The text after the "from_CB" prefix is the app's eid. An existing row for this
                // URI is updated; otherwise a new URI-to-eid row is inserted, which also makes the
                // contains check below true for this row.
                if (description != null && description.startsWith("from_CB")) {
                    String restEid = description.substring("from_CB".length());

                    ArrayList<EventGcalMetaData> oldEventsMeta = databaseHelper.getGcalDao().getEventMetaById(eventUri.toString());
                    if (oldEventsMeta != null && !oldEventsMeta.isEmpty()) {
                        EventGcalMetaData updatedEventMeta = new EventGcalMetaData();
                        updatedEventMeta.setEventUri(eventUri.toString());
                        updatedEventMeta.setEid(restEid);
                        databaseHelper.getGcalDao().update(updatedEventMeta);
                    } else {
                        EventGcalMetaData oldEventMeta = new EventGcalMetaData();
                        oldEventMeta.setEid(restEid);
                        oldEventMeta.setEventUri(eventUri.toString());
                        databaseHelper.getGcalDao().insertGcalDao(oldEventMeta);
                    }
                }

                // A URI already in the DAO means the event carries the app's marker or was
                // recorded on an earlier call, so it is not returned. A SQLException also drops
                // the row.
                if (!databaseHelper.getGcalDao().contains(eventUri.toString())) {
                    fromCalendar = true;
                } else {
                    fromCalendar = false;
                }
            } catch (SQLException e) {

                LogUtil.log(TAG, "Error while getEventMetaById()", e);
                fromCalendar = false;

            }

            if (fromCalendar) {
                dtstart = result.getLong(result.getColumnIndex(CalendarContract.Events.DTSTART));
                dtend = result.getLong(result.getColumnIndex(CalendarContract.Events.DTEND));
                eventLocation = result.getString(result.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                repRule = result.getString(result.getColumnIndex(CalendarContract.Events.RRULE));

                // DTSTART is in milliseconds. Only events starting after now, or any event with a
                // recurrence rule, are kept.
                if (dtstart > System.currentTimeMillis() || repRule != null) {

                    boolean isBirthday = false;

                    // if calendar id of event equals facebook birthday calendar id, set isBirthday flag
                    if (birthdayCalendarId != -1 && birthdayCalendarId == calId) {
                        isBirthday = true;
                    }

                    EventData eventData = eventDataAdapter(id, eventTitle, dtstart, dtend, eventLocation, userData, isBirthday);
                    eventData.setFromCalendar(true);

                    // Recurring events are expanded by CalendarUtil only when the parsed frequency
                    // is non-zero, so a zero frequency adds nothing. No metadata is stored for
                    // them, so they are returned on every call.
                    if (repRule != null) {
                        eventData.setRepetition(new CalendarRepetitionParser().parse(repRule));

                        ArrayList<EventData> repetitions = new ArrayList<EventData>();
                        if (eventData.getRepetition().getFrequency() != 0) {
                            repetitions.addAll(CalendarUtil.repetitionManager(eventData));
                        }
                        resultList.addAll(repetitions);
                    } else {
                        resultList.add(eventData);
                        // Only single events get a metadata row, and these are written after the
                        // loop in one batch.
                        metaList.add(metaDataAdapter(eventData, eventUri));
                    }
                }
            }

        }

        try {
            // A failed batch insert is logged, and the events are still returned.
            databaseHelper.getGcalDao().insertGCalDao(metaList);
        } catch (SQLException e) {
            LogUtil.log(TAG, "Error while insertGCalDao()", e);
        }

        } finally {
            result.close();

            OpenHelperManager.releaseHelper();
        }

        ArrayList<EventData> eventsForSpecificDate = null;
        // Both bounds are inclusive and in seconds. With startMin 100 and startMax 200, an event
        // whose DTSTART was 150000 ms has a start of 150 and is kept.
        if (startMin != null && startMax != null) {
            eventsForSpecificDate = new ArrayList<EventData>();
            for (EventData event : resultList) {
                if (event.getStartDate() <= startMax &&
                        event.getStartDate() >= startMin) {
                    eventsForSpecificDate.add(event);
                }
            }
            return eventsForSpecificDate;
        } else {
            return resultList;
        }
    }

    /**
     * Converts provider values to EventData. The eid is "from_gCalendar" followed by the provider
     * id, and times are divided by 1000 to go from milliseconds to seconds (90500 ms becomes 90).
     * The event is marked as attending, viewed and authored by the current user.
     */
    private EventData eventDataAdapter(int id, String eventTitle, long dtstart, long dtend, String eventLocation, CannonballUserData userData, boolean isBirthday) {
        EventData eventData = new EventData();
        eventData.setEid("from_gCalendar" + id);
        eventData.setActivity(eventTitle);
        eventData.setStartDate(dtstart / 1000);
        eventData.setEndDate(dtend / 1000);
        eventData.setStatus(EventData.STATUS_ATTENDING);
        eventData.setLocation(new LocationData(eventLocation));
        eventData.setAuthor(userData);
        eventData.setIsViewed(true);
        eventData.setFbBirthday(isBirthday);
        return eventData;
    }

    /**
     * Links the generated eid to the provider URI so the DAO recognizes the event on later calls.
     */
    private EventGcalMetaData metaDataAdapter(EventData eventData, Uri eventUri) {
        EventGcalMetaData eventGcalMetaData = new EventGcalMetaData();
        eventGcalMetaData.setEid(eventData.getEid());
        eventGcalMetaData.setEventUri(eventUri.toString());
        return eventGcalMetaData;
    }
}
