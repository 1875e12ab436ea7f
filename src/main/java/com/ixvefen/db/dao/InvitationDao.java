/*
 * Reads the InvitationData rows for a upid, newest timeStatus first, and inserts one or many, each
 * only when its id is not already stored.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.InvitationData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InvitationDao extends BaseDaoImpl<InvitationData, Integer>{
	
	public InvitationDao(ConnectionSource connectionSource,
			Class<InvitationData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
		
	}

	public List<InvitationData> getInvitationById(String upid) throws SQLException{		
		QueryBuilder<InvitationData, Integer> queryBuilder = queryBuilder();
		// Sorted by timeStatus descending; an unknown upid yields an empty list, not null.
		return queryBuilder.orderBy("timeStatus", false).where().eq("upid", upid).query();
	}
	
	public void insertInvitation(InvitationData invitation) throws SQLException {
		createIfNotExists(invitation);
	}

	public void insertInvitations(ArrayList<InvitationData> invitations)
			throws SQLException {
		for (InvitationData invitation : invitations) {		
			// Existing rows are not updated, so changes to an already stored invitation are not
			// saved here.
			createIfNotExists(invitation);
		}
	}

}
