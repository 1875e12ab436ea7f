/*
 * Manages stored notifications: inserts them when absent, marks every unread one as read, counts
 * unread ones, checks for any row, and prunes rows older than STORE_TIME. The readed column holds
 * 0 for unread, and both updateAllReaded and getUnreadCount rely on that value. deleteOldRecords
 * compares timestamp in seconds, so timestamps have to be stored as epoch seconds for the 30-day
 * window to apply.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.NotificationData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class NotificationDao extends BaseDaoImpl<NotificationData, Integer> {

    /**
     * 30 * 24 * 60 * 60 = 2,592,000 seconds.
     */
    private static final int STORE_TIME = 30 * 24 * 60 * 60; // 30
    // days
    // in
    // seconds

    public NotificationDao(ConnectionSource connectionSource, Class<NotificationData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        initialize();
    }

    public void insertNotification(NotificationData data) throws SQLException {
        createIfNotExists(data);
    }

    public void insertNotifications(List<NotificationData> datas) throws SQLException {
        for (NotificationData _d : datas)
            createIfNotExists(_d);
    }

    /**
     * use update function with readed = 0 data set value to 1
     *
     * @throws SQLException
     */
    public void updateAllReaded() throws SQLException {
        // One UPDATE switches readed from 0 to 1; rows holding any other value are left alone.
        UpdateBuilder<NotificationData, Integer> updateBuilder = updateBuilder();
        // update the value of your field(s)
        updateBuilder.updateColumnValue("readed", 1);

        updateBuilder.where().eq("readed", 0);
        PreparedUpdate<NotificationData> preparedUpdate = updateBuilder.prepare();
        update(preparedUpdate);
    }

    /**
     * Remove old records of notification from DB by using STORE_TIME .
     *
     * @throws SQLException
     */
    public void deleteOldRecords() throws SQLException {
        // Seconds since the epoch, the same unit as STORE_TIME.
        long nowTime = new Date().getTime() / 1000;

        DeleteBuilder<NotificationData, Integer> deleteBuilder = deleteBuilder();
        // le makes the cutoff inclusive: at nowTime 3,000,000 the cutoff is 408,000, so a row
        // stamped 408,000 is deleted and one stamped 408,001 is kept.
        deleteBuilder.where().le("timestamp", nowTime - STORE_TIME);
        delete(deleteBuilder.prepare());

    }

    public long getUnreadCount() throws SQLException {
        QueryBuilder<NotificationData, Integer> queryBuilder = queryBuilder();
        // Only nid is selected, but every unread row is still loaded and counted in memory through
        // size().
        queryBuilder.selectColumns("nid");
        queryBuilder.where().eq("readed", 0);
        return query(queryBuilder.prepare()).size();
    }

    public boolean isEmpty() throws SQLException {
        QueryBuilder<NotificationData, Integer> queryBuilder = queryBuilder();
        queryBuilder.selectColumns("nid");
        queryBuilder.queryForFirst();
        // True when the table holds no rows.
        return query(queryBuilder.prepare()).isEmpty();
    }
}
