/*
 * Writes an already changed event to the local event table through the shared database helper,
 * which is released afterwards.
 */
package com.ixvefen.task.apiv2;

import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.task.Command;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class UpdateEventCommand implements Command<Boolean> {

    private EventData event;

    public UpdateEventCommand(EventData event) {

        this.event = event;
    }

    @Override
    public Boolean execute(ResultReceiver resultReceiver)
            throws AuthenticationException {

        DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(),
                DatabaseHelper.class);
        try {

            // The result is always true. A SQLException here is only printed, and the helper is
            // released in finally either way.
            db.getEventDao().update(event);

        } catch (SQLException e) {

            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        System.out.println("updated event");
        return true;
    }

}
