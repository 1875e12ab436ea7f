/*
 * ORMLite DAO for CannonballUserData keyed by Integer; it finds users by the uuid column and saves
 * them with createOrUpdate, one at a time or from a list.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.CannonballUserData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserDao extends BaseDaoImpl<CannonballUserData, Integer> {

	public UserDao(ConnectionSource connectionSource,
			Class<CannonballUserData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}
	
	/**
	 * queryForEq matches the uuid column exactly; the first match is returned, or null for an
	 * empty result.
	 */
	public CannonballUserData getUserById(String id) throws SQLException {
		List<CannonballUserData> result = queryForEq("uuid",
				id);
		if (!result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}
	
	public void insertUser(CannonballUserData user) throws SQLException {
		createOrUpdate(user);
	}
	
	/**
	 * Each user is saved separately through insertUser, so a failure partway leaves the earlier
	 * users already written.
	 */
	public void insertUsers(ArrayList<CannonballUserData> users) throws SQLException {
		for (CannonballUserData user : users) {
			insertUser(user);
		}
	}

}
