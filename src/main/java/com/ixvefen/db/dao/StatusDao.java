/*
 * ORMLite DAO for PlanStatus rows, queried by upid and uuid and ordered by the timeStatus column;
 * single inserts keep existing rows, while list inserts create or update.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.PlanStatus;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StatusDao extends BaseDaoImpl<PlanStatus, Integer> {

	public StatusDao(ConnectionSource connectionSource,
			Class<PlanStatus> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}
	
	public List<PlanStatus> getStatussById(String id) throws SQLException {
		// Sorts by timeStatus descending (the false flag), so the newest status for the upid comes
		// first; returns an empty list when nothing matches.
		List<PlanStatus> result = queryBuilder().orderBy("timeStatus", false).where().eq("upid",
				id).query();
		return result;
	}
	
	/**
	 * Sorts ascending here, so the returned row is the earliest status for that upid and uuid
	 * pair, or null if there is none.
	 */
	public PlanStatus getAuthorStatus(String upid, String uuid) throws SQLException {
		List<PlanStatus> result = queryBuilder().orderBy("timeStatus", true).where()
				.eq("upid", upid)
				.and()
				.eq("uuid", uuid)
				.query();
		if (!result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}
	
	public void insertStatus(PlanStatus status) throws SQLException {
		createIfNotExists(status);
	}
	
	/**
	 * Unlike insertStatus, each element goes through createOrUpdate, so a status whose id already
	 * exists is overwritten.
	 */
	public void insertStatuss(ArrayList<PlanStatus> users) throws SQLException {
		for (PlanStatus user : users) {
			createOrUpdate(user);
		}
	}

}
