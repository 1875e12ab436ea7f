/*
 * Stores EventOcurrence rows with createOrUpdate, so an occurrence already stored under the same
 * id is overwritten, and finds one by its uuid column.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.EventOcurrence;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventOcurrenceDao extends BaseDaoImpl<EventOcurrence, Integer> {

	public EventOcurrenceDao(ConnectionSource connectionSource, Class<EventOcurrence> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}

	/**
	 * Null when no row has this uuid; otherwise the first match.
	 */
	public EventOcurrence getEventOcuById(String id) throws SQLException {
		List<EventOcurrence> result = queryForEq("uuid", id);
		return (!result.isEmpty()) ? result.get(0) : null;
	}

	public void insertEventOcu(EventOcurrence eventOcu) throws SQLException {
		createOrUpdate(eventOcu);
	}

	public void insertEventOcus(ArrayList<EventOcurrence> eventOcus) throws SQLException {
		for (EventOcurrence eventOcurrence : eventOcus) {
			// Goes through insertEventOcu so that single and batch inserts share the same
			// overwrite-on-existing rule.
			insertEventOcu(eventOcurrence);
		}
	}

}
