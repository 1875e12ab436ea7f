/*
 * Marks the stored event with the given id as viewed, working only on the local database and
 * sending no request, since execute is overridden without calling the inherited one; execute
 * returns null whether or not the update succeeds.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class PostDatabaseIsViewedStatus extends GetCannonballRestCommand<ArrayList<EventData>> {

    private String id;

    public PostDatabaseIsViewedStatus(Context context, String id) {
       super("", context);
        this.id = id;
    }

    @Override
    public ArrayList<EventData> execute(ResultReceiver resultReceiver) {

        // The getHelper here is paired with the releaseHelper in finally, so the helper is
        // released on success and on SQLException.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        try {
            EventData eventData = databaseHelper.getEventDao().getEventById(id);
            // An id with no stored event is a no-op.
            if (eventData!=null) {
                eventData.setIsViewed(true);
                databaseHelper.getEventDao().update(eventData);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return null;
    }

}
