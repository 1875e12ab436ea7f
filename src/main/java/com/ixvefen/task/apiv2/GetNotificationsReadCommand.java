/*
 * Fetches all notifications from the server, attaches each sender's user data, stores them, marks
 * every stored notification read, and returns the fetched list. execute does this database work
 * through one helper acquired at its start and released in finally.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.NotificationData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetNotificationsParser;
import com.ixvefen.util.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetNotificationsReadCommand extends
        GetCannonballRestCommand<ArrayList<NotificationData>> {
    private static final String TAG = GetNotificationsReadCommand.class.getSimpleName();

    public GetNotificationsReadCommand(Context context) {
        super("notifications/index", context);
        parser = new GetNotificationsParser();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<NotificationData> execute(ResultReceiver receiver) {


        // Order: fetch, resolve senders, insert the fetched list, then mark all stored
        // notifications read, so the ones just inserted are marked too.
        DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
        try {
            List<NotificationData> result = loadFromServerAndSave(db, receiver);

            // The cast matches the ArrayList type the inherited execute returns.
            ArrayList<NotificationData> array = (ArrayList<NotificationData>) result;
            for (NotificationData notificationData : array) {
                // One GetUserCommand runs per notification, one after another, so a sender
                // appearing twice is fetched twice.
                GetUserCommand getUser = new GetUserCommand(context, notificationData.getSenderUuid());
                notificationData.setSenderUser(getUser.execute(receiver));
            }


            db.getNotificationDao().insertNotifications(array);

            db.getNotificationDao().updateAllReaded();

            return array;
        } catch (SQLException ex) {
            LogUtil.log(TAG, ex.getMessage(), ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }


        // Reached only after an SQLException: the notifications are requested from the server
        // again and returned without sender data or any database write.
        return (ArrayList<NotificationData>) super.execute(receiver);


    }

    @SuppressWarnings("unchecked")
    private List<NotificationData> loadFromServerAndSave(DatabaseHelper helper,
                                                         ResultReceiver receiver) throws SQLException {
        // Returns the parsed server list; saving is done by execute.
        List<NotificationData> result = super.execute(receiver);
        return result;
    }

}
