/*
 * Reloads the given events from the local database by eid, sorts them, and passes each through
 * GetLightEventInformationCommand. When a receiver is present, it streams the events back in
 * batches of PART_SIZE as STATUS_PROGRESS bundles under "EXTRA_RESULT". Unless calendar events are
 * ignored, it appends calendar events in [startMin, startMax]. When the FB_CAL setting is on, it
 * also appends stored Facebook events with activity name, image and a fixed author, then sorts
 * again. The helper is released in the outer finally on every path.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.task.GetGCalCommand;
import com.ixvefen.service.DBService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetPlansFromDBCommand extends GetCannonballRestCommand<ArrayList<EventData>> {
    private static final int PART_SIZE = 5;
    private long startMin;
    private long startMax;
    private boolean ignoreEventsFromCalendar;
    private ArrayList<EventData> events;


    public GetPlansFromDBCommand(Context context, ArrayList<EventData> events, boolean ignoreEventsFromCalendar, long startMin, long startMax) {
        super("", context);
        this.startMin = startMin;
        this.startMax = startMax;
        this.ignoreEventsFromCalendar = ignoreEventsFromCalendar;
        this.events = events;
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver receiver) {
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        try {
        ArrayList<String> ids = new ArrayList<>();
        for (EventData event : events) {
            ids.add(event.getEid());
        }
        ArrayList<EventData> result = new ArrayList<EventData>();
        try {
            // A failed query is printed and leaves result empty. Processing continues, so only
            // calendar and Facebook events may be returned.
            result.addAll(helper.getEventDao().getEventsByListId(ids));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Collections.sort(result);

        int counter = 0;

        ArrayList<EventData> eventsPart = new ArrayList<>();

        for (EventData eventData : result) {
            // The returned object goes into the batch, while result keeps the element it already
            // held.
            eventData = new GetLightEventInformationCommand(App.getContext(), eventData, true).execute(receiver);
            if (receiver != null) {
                counter++;
                eventsPart.add(eventData);
                // send loaded events in parts
                if (counter % PART_SIZE == 0 || counter == result.size()) {
                    Bundle progress = new Bundle();
                    // Copied because eventsPart is cleared right after sending.
                    progress.putSerializable("EXTRA_RESULT", new ArrayList<>(eventsPart));
                    receiver.send(DBService.STATUS_PROGRESS, progress);
                    eventsPart.clear();
                }
            }
        }

        if (!ignoreEventsFromCalendar) {
            ArrayList<EventData> eventsFromCalendar = new GetGCalCommand(startMin, startMax).execute(null);
            result.addAll(eventsFromCalendar);
            // Read from app settings with a default of false.
            if (App.getAppSettings().getBoolean("FB_CAL", false)) {
                // get events from Facebook
                try {
                    List<EventData> eventsFromFb = helper.getEventDao().getFBEvents(startMin, startMax);
                    for (EventData event : eventsFromFb) {
                        // Each Facebook event gets its activity name and image from single-row
                        // lookups by aid and umid.
                        event.setActivity(helper.getCannonballActivityDao().getActivityById(event.getAid()).getName());
                        event.setImg(helper.getPlanMediaDao().getPlanMediaById(event.getUmid()).getUri());
                        // A placeholder author named "Facebook" with a fixed resource photo, since
                        // these events have no app user.
                        CannonballUserData cannonballUserData = new CannonballUserData();
                        cannonballUserData.setFirstName("Facebook");
                        cannonballUserData.setPhoto("android.resource://com.ixvefen/2130837811");
                        event.setAuthor(cannonballUserData);
                    }
                    result.addAll(eventsFromFb);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Re-sorted only when calendar or Facebook events were appended; otherwise the sort at
            // 560 stands.
            Collections.sort(result);
        }

        return result;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
