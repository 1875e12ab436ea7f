/*
 * Removes the device calendar entries linked to one app event. It loads the stored metadata rows
 * for the event's eid, deletes each calendar row by its saved URI, and then deletes the metadata
 * row itself.
 */
package com.ixvefen.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventGcalMetaData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class DeleteGCalCommand implements Command<Integer> {

    private final static String TAG = DeleteGCalCommand.class.getSimpleName();
    private EventData event;

    public DeleteGCalCommand(EventData event) {

        this.event = event;
    }

    @Override
    public Integer execute(ResultReceiver receiver) {

        Context context = App.getContext();
        ContentResolver contentResolver = context.getContentResolver();
        // The helper from OpenHelperManager is released in the finally block, so each getHelper
        // call is paired with a release even on SQLException.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            ArrayList<EventGcalMetaData> eventsMeta = databaseHelper.getGcalDao().getEventMetaByEventId(event.getEid());
            for (EventGcalMetaData meta : eventsMeta) {
                contentResolver.delete(Uri.parse(meta.getEventUri()), null, null);
                databaseHelper.getGcalDao().delete(meta);
            }
        } catch (SQLException e) {
            LogUtil.log(TAG, "Error while delete", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // Always returns 0; failures are only logged.
        return 0;

    }
}
