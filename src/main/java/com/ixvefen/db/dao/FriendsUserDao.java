/*
 * Stores friend records and reads them back either by the source kept in mediumType (fb, tw or cb)
 * or by uuid. Writes use createOrUpdate, so a friend already stored under the same id is
 * overwritten with the new values.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.FriendUserData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FriendsUserDao extends BaseDaoImpl<FriendUserData, Integer> {

	public FriendsUserDao(ConnectionSource connectionSource, Class<FriendUserData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}
	
	/**
	 * The empty list created first is replaced by the query result; getTwUsers and getCBUsers
	 * follow the same pattern.
	 */
	public List<FriendUserData> getFbUsers() throws SQLException{
		List<FriendUserData> result = new ArrayList<FriendUserData>();
		result = queryForEq("mediumType", "fb");		
		return result;
	}
	public List<FriendUserData> getTwUsers() throws SQLException{
		List<FriendUserData> result = new ArrayList<FriendUserData>();
		result = queryForEq("mediumType", "tw");		
		return result;
	}
	public List<FriendUserData> getCBUsers() throws SQLException{
		List<FriendUserData> result = new ArrayList<FriendUserData>();
		result = queryForEq("mediumType", "cb");		
		return result;
	}
	
	public void insertUser(FriendUserData user) throws SQLException {		
		createOrUpdate(user);
	}
	
	/**
	 * Catches each failure separately, printing it and moving on, so one bad record does not stop
	 * the rest and the caller never sees an exception.
	 */
	public void insertUsers(List<FriendUserData> users){
		for(FriendUserData user: users){
			try {
				createOrUpdate(user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Null when no friend has this uuid; otherwise the first match.
	 */
	public FriendUserData getUserById(String id) throws SQLException{
		List<FriendUserData> result = queryForEq("uuid", id);
		return (!result.isEmpty()) ? result.get(0): null;
	}

}
