/*
 * ORMLite DAO for PlanMedia rows: it looks records up by the umid column (one record) or the upid
 * column (all matches), and inserts single records or lists with createIfNotExists, so a record
 * whose id already exists is left unchanged.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.PlanMedia;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PlanMediaDao extends BaseDaoImpl<PlanMedia, Integer> {

	public PlanMediaDao(ConnectionSource connectionSource,
			Class<PlanMedia> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}
	
	/**
	 * Returns the first row whose umid matches, or null when none does; with several matches the
	 * database's row order decides which one is returned.
	 */
	public PlanMedia getPlanMediaById(String umid) throws SQLException {
		List<PlanMedia> result = queryBuilder().where().eq("umid",
				umid).query();
		if (!result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}
	
	public List<PlanMedia> getPlanMediaByUpid(String upid) throws SQLException {
		List<PlanMedia> result = queryBuilder().where().eq("upid",
				upid).query();
		return result;
	}
	
	public void insertPlanMedia(PlanMedia mediaData) throws SQLException {
		createIfNotExists(mediaData);
	}
	
	public void insertPlanMultimedia(ArrayList<PlanMedia> users) throws SQLException {
		for (PlanMedia user : users) {
			createIfNotExists(user);
		}
	}

}
