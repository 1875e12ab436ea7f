/*
 * Holds calendar metadata rows that tie a calendar entry's uri to an event's eid. Rows are looked
 * up by uri or by eid, inserted only when absent, deleted, and re-pointed from one eid to another
 * by updateOldMeta. contains reports whether a uri is already tied to an eid that does not start
 * with from_gCalendar.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.EventGcalMetaData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GcalDao extends BaseDaoImpl<EventGcalMetaData, Integer> {

	public GcalDao(ConnectionSource connectionSource, Class<EventGcalMetaData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();

	}

	public ArrayList<EventGcalMetaData> getEventMetaById(String uri)
			throws SQLException {
		QueryBuilder<EventGcalMetaData, Integer> queryBuilder = queryBuilder();

		// The list from query is cast to ArrayList so callers get that type; every row with this
		// uri is returned, possibly none.
		ArrayList<EventGcalMetaData> result = (ArrayList<EventGcalMetaData>) queryBuilder
				.where().eq("uri", uri).query();
		return result;
	}

	/**
	 * Returns the calendar meta data stored for the given event id.
	 * 
	 * @param eventId - String of event id
	 */
	public ArrayList<EventGcalMetaData> getEventMetaByEventId(String eventId)
			throws SQLException {
		QueryBuilder<EventGcalMetaData, Integer> queryBuilder = queryBuilder();

		ArrayList<EventGcalMetaData> result = (ArrayList<EventGcalMetaData>) queryBuilder
				.where().eq("eid", eventId).query();
		return result;
	}

	/**
	 * True when at least one row has this uri and an eid not beginning with from_gCalendar; rows
	 * with that prefix are ignored.
	 */
	public boolean contains(String uri) throws SQLException {
		List<EventGcalMetaData> result = queryBuilder().where()
				.not().like("eid", "from_gCalendar" + "%").and().eq("uri", uri).query();
				return (!result.isEmpty()) ? true : false; 
	}

	public void insertGcalDao(EventGcalMetaData data) throws SQLException {
		// A row whose id is already stored is left as it is.
		createIfNotExists(data);
	}

	public void insertGCalDao(ArrayList<EventGcalMetaData> data) throws SQLException {
		for (EventGcalMetaData metaData : data)
			createIfNotExists(metaData);
	} 

	/**
	 * OrmLite deletes the row matching the object's id field.
	 */
	public void deleteGcalDao(EventGcalMetaData data) throws SQLException {
		delete(data);
	}
	
	/**
	 * Rewrites eid on every row holding oldEid in one UPDATE statement; when no row matches,
	 * nothing changes, and rows that already hold newEid are left as separate rows.
	 */
	public void updateOldMeta(String oldEid, String newEid) throws SQLException
	{
		UpdateBuilder<EventGcalMetaData, Integer> updateBuilder = updateBuilder();
		
		// update the value of your field(s)
		updateBuilder.updateColumnValue("eid", newEid);
		
		updateBuilder.where().eq("eid", oldEid);
		PreparedUpdate<EventGcalMetaData> preparedUpdate = updateBuilder.prepare();
		update(preparedUpdate);
	}

}
