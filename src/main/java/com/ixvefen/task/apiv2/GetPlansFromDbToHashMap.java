/*
 * Reads stored events into a map of integer keys to event lists through the event DAO's
 * upcoming-and-past query, then sorts each list and fills every event with data from further
 * commands. Image URI, author, activity name and location are fetched only when the matching id is
 * set. A current-user status command runs for every event. The database helper is released before
 * this loop, so those commands do not use it.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.LocationData;
import com.ixvefen.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GetPlansFromDbToHashMap extends GetCannonballRestCommand<HashMap<Integer, ArrayList<EventData>>> {

    private ArrayList<EventData> searchResults;

    public GetPlansFromDbToHashMap(Context c, ArrayList<EventData> searchResults) {
        super("", c);
        this.searchResults = searchResults;
    }

    @Override
    public HashMap<Integer, ArrayList<EventData>> execute(ResultReceiver callback) {
        DatabaseHelper helper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        HashMap<Integer, ArrayList<EventData>> result = new HashMap<>();
        try {
            // On SQLException the empty map made above is kept, so the loops do nothing and an
            // empty map is returned.
            result = helper.getEventDao().getUpcomingAndPastEvents(searchResults);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        for (ArrayList<EventData> evList : result.values()) {
            // Sorting uses EventData's natural order and changes the lists inside the returned
            // map.
            Collections.sort(evList);
            for (EventData event : evList) {

                String umid = event.getUmid();

                if (umid != null) {
                    String imgUri = new GetPlanMediaCommand(App.getContext(), umid).execute(callback).getUri();
                    event.setImg(imgUri);
                }
                String uid = event.getUuid();
                if (uid != null) {
                    CannonballUserData user = new GetUserCommand(App.getContext(), uid).execute(callback);
                    event.setAuthor(user);
                }
                int aid = event.getAid();
                if (aid != 0) {
                    event.setActivity(new GetActivitiesCommand(App.getContext(), aid).execute(callback).getName());
                }
                new GetPlanCurrentUserStatusCommand(App.getContext(), event).execute(callback);

                int vid = event.getVid();
                if(vid!=0){
                    // This call gets a null receiver, unlike the others, so it reports nothing to
                    // the callback; a vid of 0 skips it.
                    LocationData location = new GetVenuesIdCommand(App.getContext(), vid).execute(null);
                    event.setLocation(location);
                }
            }
        }

        return result;
    }
}
