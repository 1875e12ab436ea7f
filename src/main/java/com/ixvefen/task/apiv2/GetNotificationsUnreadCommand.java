/*
 * Serves the notification list from the database, refreshing it first from the server's unread
 * group when fromServer is set or the table is empty. After loading, all stored notifications are
 * marked read, and each one gets its sender resolved by a separate user request.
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

/**
 * Returns the stored notifications, loading them from the server first when
 * asked to or when none are stored, and marks them all read.
 */
public class GetNotificationsUnreadCommand extends
        GetCannonballRestCommand<ArrayList<NotificationData>> {

    private static final String TAG = GetNotificationsReadCommand.class.getSimpleName();
    private boolean fromServer;

    public GetNotificationsUnreadCommand(Context context, boolean fromServer , int limit) {
        super("notifications/index/groups/[\"unread\"]/limit/" + limit, context);
        this.fromServer = fromServer;
        parser = new GetNotificationsParser();
    }


    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<NotificationData> execute(ResultReceiver receiver) {

        DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        try {
            // With fromServer false and at least one stored row, no request is made and only
            // stored data is returned.
            if (fromServer) {
                loadFromServerAndSave(db, receiver);
            } else {
                if (db.getNotificationDao().isEmpty()) {
                    loadFromServerAndSave(db, receiver);
                }
            }


            // Marking happens before the query, so the returned rows reflect this update.
            db.getNotificationDao().updateAllReaded();


            List<NotificationData> result = db.getNotificationDao().queryForAll();

            // Each stored notification costs one user request, so the work grows with the table
            // size.
            for (NotificationData books : result) {
                GetUserCommand getUser = new GetUserCommand(context, books.getSenderUuid());
                books.setSenderUser(getUser.execute(receiver));
            }

            return (ArrayList<NotificationData>) result;

        } catch (SQLException ex) {
            LogUtil.log(TAG, ex.getMessage(), ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // After an SQLException the unread group is requested again and returned as parsed,
        // without saving it or resolving senders.
        return (ArrayList<NotificationData>) super.execute(receiver);
    }


    @SuppressWarnings("unchecked")
    private List<NotificationData> loadFromServerAndSave(DatabaseHelper helper,
                                                         ResultReceiver receiver) throws SQLException {
        List<NotificationData> result = super.execute(receiver);
        // Inserts whatever the server returned, before execute marks and reads the table.
        helper.getNotificationDao().insertNotifications(result);
        return result;
    }

}
