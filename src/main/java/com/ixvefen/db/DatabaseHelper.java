/*
 * Opens the SQLite database through OrmLite, creates one table per entity class kept in dbClasses,
 * and hands out one cached DAO per entity. The constructor fills dbClasses, and onCreate,
 * onUpgrade and dropAllTable then walk that list in the same order. A new entity therefore needs
 * an entry there to get a table and a matching getter to get a DAO. Any change of DATABASE_VERSION
 * makes onUpgrade drop and recreate the listed tables, so stored rows do not survive it. SQL
 * errors during table work are printed and swallowed rather than thrown to the caller.
 */
package com.ixvefen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvefen.data.CannonballActivity;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.EventData;
import com.ixvefen.data.EventGcalMetaData;
import com.ixvefen.data.EventOcurrence;
import com.ixvefen.data.FeedNetwork;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.InvitationData;
import com.ixvefen.data.LocationData;
import com.ixvefen.data.MessageData;
import com.ixvefen.data.NotificationData;
import com.ixvefen.data.PlanLike;
import com.ixvefen.data.PlanMedia;
import com.ixvefen.data.PlanStatus;
import com.ixvefen.db.dao.CannonballActivityDao;
import com.ixvefen.db.dao.EventDao;
import com.ixvefen.db.dao.EventOcurrenceDao;
import com.ixvefen.db.dao.FeedNetworkDao;
import com.ixvefen.db.dao.FriendsUserDao;
import com.ixvefen.db.dao.GcalDao;
import com.ixvefen.db.dao.InvitationDao;
import com.ixvefen.db.dao.LocationDao;
import com.ixvefen.db.dao.MessageDao;
import com.ixvefen.db.dao.NotificationDao;
import com.ixvefen.db.dao.PlanLikeDao;
import com.ixvefen.db.dao.PlanMediaDao;
import com.ixvefen.db.dao.StatusDao;
import com.ixvefen.db.dao.UserDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * File name handed to the open helper; changing it opens a different, empty database.
	 */
	private static final String DATABASE_NAME = "cannonball.db";

	/**
	 * Raising this makes onUpgrade run on the next open, which drops every listed table together
	 * with its rows.
	 */
	private static final int DATABASE_VERSION = 41;

	/**
	 * Static, so it is shared by all helper instances and rebuilt each time a helper is
	 * constructed; it stays null until the first constructor runs, and all three table routines
	 * iterate it.
	 */
	private static List<Class<?>> dbClasses = null;

	/**
	 * DAO caches, each created by its getter on first use and reused afterwards for this helper.
	 */
	private FriendsUserDao friendsDao;
	private InvitationDao invitationDao;
	private LocationDao locationDao;
	private CannonballActivityDao activityDao;
	private UserDao userDao;
	private EventDao eventDao;
	private EventOcurrenceDao eventOcurrenceDao;
	private MessageDao messageDao;
	private StatusDao statusDao;
	private PlanMediaDao planMediaDao;
	private FeedNetworkDao feedNetworkDao;
	private NotificationDao notificationDao;
	private PlanLikeDao planLikeDao;
	private GcalDao gcalDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// The list order sets the order in which tables are created and dropped; its fourteen
		// entries match the fourteen DAO getters below.
		dbClasses = new ArrayList<Class<?>>();
		dbClasses.add(EventGcalMetaData.class);
		dbClasses.add(FriendUserData.class);
		dbClasses.add(CannonballActivity.class);
		dbClasses.add(CannonballUserData.class);
		dbClasses.add(LocationData.class);
		dbClasses.add(EventData.class);
		dbClasses.add(EventOcurrence.class);
		dbClasses.add(MessageData.class);
		dbClasses.add(PlanStatus.class);
		dbClasses.add(InvitationData.class);
		dbClasses.add(PlanMedia.class);
		dbClasses.add(FeedNetwork.class);
		dbClasses.add(NotificationData.class);
		dbClasses.add(PlanLike.class);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		// One try covers the whole loop, so the first createTable failure skips the remaining
		// classes and is only printed.
		try {
			for (Class<?> clazz : dbClasses) {
				TableUtils.createTable(connectionSource, clazz);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ignores oldVer and newVer: an upgrade drops the listed tables and rebuilds them from the
	 * current entity classes, so stored data is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			for (Class<?> clazz : dbClasses) {
				// The true flag makes dropTable ignore errors such as a missing table, so a table
				// that never existed does not stop the other drops.
				TableUtils.dropTable(connectionSource, clazz, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Runs after the drops whether or not they threw, so tables are recreated even if a drop
		// failed.
		onCreate(sqliteDatabase, connectionSource);

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Drops every listed table with the same error handling as onUpgrade but does not recreate
	 * them, so DAO queries fail until the tables are created again, for example through onCreate.
	 */
	public void dropAllTable(ConnectionSource connectionSource) {
		try {
			for (Class<?> clazz : dbClasses) {
				TableUtils.dropTable(connectionSource, clazz, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each getter builds its DAO lazily on the helper's connection source and caches it in the
	 * matching field; later calls return the same instance, and if the DAO constructor throws the
	 * field stays null and the next call tries again.
	 */
	public InvitationDao getInvitationDao() throws SQLException {
		if (invitationDao == null) {
			invitationDao = new InvitationDao(getConnectionSource(), InvitationData.class);
		}
		return invitationDao;
	}

	public LocationDao getLocationDao() throws SQLException {
		if (locationDao == null) {
			locationDao = new LocationDao(getConnectionSource(), LocationData.class);
		}
		return locationDao;
	}

	public CannonballActivityDao getCannonballActivityDao() throws SQLException {
		if (activityDao == null) {
			activityDao = new CannonballActivityDao(getConnectionSource(), CannonballActivity.class);
		}
		return activityDao;
	}
	public GcalDao getGcalDao() throws SQLException{
		if (gcalDao == null) {
			gcalDao = new GcalDao(getConnectionSource(), EventGcalMetaData.class);
		}
		return gcalDao;
	}
	public FriendsUserDao getFriendsUserDao() throws SQLException {
		if (friendsDao == null) {
			friendsDao = new FriendsUserDao(getConnectionSource(), FriendUserData.class);
		}
		return friendsDao;
	}

	public UserDao getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = new UserDao(getConnectionSource(), CannonballUserData.class);
		}
		return userDao;
	}

	public EventDao getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = new EventDao(getConnectionSource(), EventData.class);
		}
		return eventDao;
	}

	public EventOcurrenceDao getEventOcurrenceDao() throws SQLException {
		if (eventOcurrenceDao == null) {
			eventOcurrenceDao = new EventOcurrenceDao(getConnectionSource(), EventOcurrence.class);
		}
		return eventOcurrenceDao;
	}

	public MessageDao getMessageDao() throws SQLException {
		if (messageDao == null) {
			messageDao = new MessageDao(getConnectionSource(), MessageData.class);
		}
		return messageDao;
	}

	public StatusDao getStatusDao() throws SQLException {
		if (statusDao == null) {
			statusDao = new StatusDao(getConnectionSource(), PlanStatus.class);
		}
		return statusDao;
	}

	public PlanMediaDao getPlanMediaDao() throws SQLException {
		if (planMediaDao == null) {
			planMediaDao = new PlanMediaDao(getConnectionSource(), PlanMedia.class);
		}
		return planMediaDao;
	}

	public FeedNetworkDao getFeedNetworkDao() throws SQLException {
		if (feedNetworkDao == null) {
			feedNetworkDao = new FeedNetworkDao(getConnectionSource(), FeedNetwork.class);
		}
		return feedNetworkDao;
	}

	public NotificationDao getNotificationDao() throws SQLException {
		if (notificationDao == null) {
			notificationDao = new NotificationDao(getConnectionSource(), NotificationData.class);
		}
		return notificationDao;
	}
	
	public PlanLikeDao getPlanLikeDao() throws SQLException {
		if (planLikeDao == null) {
			planLikeDao = new PlanLikeDao(getConnectionSource(), PlanLike.class);
		}
		return planLikeDao;
	}

}
