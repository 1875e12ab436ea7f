/*
 * Reads and writes CannonballActivity rows, looking them up by the aid column and inserting single
 * items or lists through createIfNotExists.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.CannonballActivity;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CannonballActivityDao extends BaseDaoImpl<CannonballActivity, Integer> {

	public CannonballActivityDao(ConnectionSource connectionSource, Class<CannonballActivity> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}

	/**
	 * Returns the first row whose aid equals id, or null when none matches; if several match, the
	 * database decides which comes first.
	 */
	public CannonballActivity getActivityById(Integer id) throws SQLException {
		List<CannonballActivity> result = queryForEq("aid", id);
		return (!result.isEmpty()) ? result.get(0) : null;
	}

	public void insertActivity(CannonballActivity activity) throws SQLException {
		// An activity whose id is already stored is left unchanged rather than updated.
		createIfNotExists(activity);
	}

	public void insertActivities(ArrayList<CannonballActivity> activities) throws SQLException {
		for (CannonballActivity act : activities) {
			createIfNotExists(act);
		}
	}

	/**
	 * Behaves exactly like insertActivities: each activity is created only when its id is not
	 * already stored.
	 */
	public void insertLocation(ArrayList<CannonballActivity> activities) throws SQLException {
		for (CannonballActivity activity : activities) {
			createIfNotExists(activity);
		}

	}

}
