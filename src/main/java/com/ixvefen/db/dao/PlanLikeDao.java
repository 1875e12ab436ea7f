/*
 * ORMLite DAO for PlanLike rows keyed by Integer; it adds no queries of its own and calls
 * initialize() once the base DAO is built.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.PlanLike;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PlanLikeDao extends BaseDaoImpl<PlanLike, Integer> {

	public PlanLikeDao(ConnectionSource connectionSource,
			Class<PlanLike> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}

}
