/*
 * Syncs the notification table with the server and reports how many notifications are unread.
 * execute prunes old rows, fetches the server list, inserts only the notifications not already
 * stored, and replaces the fetched list's contents with one NotificationData carrying the unread
 * count.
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
 * Saves new notifications in database and returns a list holding the unread count
 */
public class GetNotificationsSaveCommand extends
        GetCannonballRestCommand<ArrayList<NotificationData>> {
    private static final String TAG = GetNotificationsSaveCommand.class.getSimpleName();

    public GetNotificationsSaveCommand( Context context) {
        super("notifications/index", context);
        parser = new GetNotificationsParser();

    }


    @Override
    public ArrayList<NotificationData> execute(ResultReceiver receiver) {
        DatabaseHelper db = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        try {
            // Old rows are removed before the stored list is read, so a pruned notification that
            // the server sends again counts as new and is inserted again.
            db.getNotificationDao().deleteOldRecords();

            List<NotificationData> lastList = db.getNotificationDao().queryForAll();

            List<NotificationData> newList = new ArrayList<NotificationData>();

            ArrayList<NotificationData> result = super.execute(receiver);


            for (NotificationData n: result) {
                // contains uses NotificationData's equals; with 5 fetched and 3 already stored,
                // only 2 are inserted.
                if (!lastList.contains(n)) {
                    newList.add(n);
                }
            }

            db.getNotificationDao().insertNotifications(newList);
            NotificationData unreadCount = new NotificationData();
            unreadCount.setCount( db.getNotificationDao().getUnreadCount());
            result.clear();
            result.add(unreadCount);
            return result;
        } catch (SQLException ex) {
            LogUtil.log(TAG, ex.getMessage(), ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // After an SQLException the full server list is fetched again and returned, not the unread
        // count.
        return super.execute(receiver);
    }
}
