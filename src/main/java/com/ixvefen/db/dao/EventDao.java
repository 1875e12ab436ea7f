/*
 * Queries and stores EventData rows keyed by the eid column, and filters or splits events by
 * startDate against the current time. Events whose eid starts with FB_ID_ are handled separately:
 * getEventsForSocialCalendar includes them only when the FB_CAL app setting is true, and
 * getFBEvents returns only them within a time range. getUpcomingAndPastEvents re-reads each given
 * event from the table so that the split uses the stored values.
 */
package com.ixvefen.db.dao;

import android.annotation.SuppressLint;

import com.ixvefen.App;
import com.ixvefen.data.EventData;
import com.ixvefen.util.DateUtil;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDao extends BaseDaoImpl<EventData, Integer> {

	/**
	 * Map keys under which getUpcomingAndPastEvents returns its two groups.
	 */
	public static final Integer UPCOMING_EVENTS = 0;
	public static final Integer PAST_EVENTS = 1;

	public EventDao(ConnectionSource connectionSource, Class<EventData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}

	public List<EventData> getEventsByListId(List<String> ids) throws SQLException {
		List<EventData> result = new ArrayList<EventData>();
		QueryBuilder<EventData, Integer> builder = queryBuilder();
		// Matches every event whose eid is in ids, in database order; the freshly created list
		// above is replaced by the query result.
		result = builder.where().in("eid", ids).query();

		return result;
	}

	public EventData getEventById(String id) throws SQLException {
		QueryBuilder<EventData, Integer> builder = queryBuilder();
		List<EventData> result = null;

		result = builder.where().eq("eid", id).query();

		return (!result.isEmpty()) ? result.get(0) : null;
	}

	/**
	 * Unlike insertEvents, this leaves an already stored event untouched rather than updating it.
	 */
	public void insertEvent(EventData event) throws SQLException {
		createIfNotExists(event);
	}

	public void insertEvents(ArrayList<EventData> events) throws SQLException {
		for (EventData event : events) {
			// createOrUpdate overwrites rows whose id already exists, so a repeated sync refreshes
			// stored events.
			createOrUpdate(event);
		}
	}

	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, ArrayList<EventData>> getUpcomingAndPastEvents(ArrayList<EventData> searchResults) throws SQLException {
		
		HashMap<Integer, ArrayList<EventData>> result = new HashMap<Integer, ArrayList<EventData>>();
		
		ArrayList<EventData> pastEvents = new ArrayList<EventData>();
		ArrayList<EventData> upcomingEvents = new ArrayList<EventData>();
		// Seconds since the epoch, so startDate is compared as seconds: with the clock at 999, an
		// event starting at 1000 goes to upcoming and one starting at exactly 999 goes to past.
		long currentTime = System.currentTimeMillis() / 1000;
     
		//First make sure we are getting latest eventdata which are got synced in DB
		for (EventData event : searchResults) {

			// The stored copy, not the search result, is what gets classified and returned.
			EventData eventFromBase = getEventById(event.getEid());

			if (eventFromBase.getStartDate() > currentTime)
				upcomingEvents.add(eventFromBase);
			else
				pastEvents.add(eventFromBase);

		}

		// Both keys are put into the map, each holding a possibly empty list.
		if (pastEvents != null)
			result.put(PAST_EVENTS, pastEvents);
		if (upcomingEvents != null)
			result.put(UPCOMING_EVENTS, upcomingEvents);
		return result;
	}

	public List<EventData> getEventsForSocialCalendar() throws SQLException {

		List<EventData> result = new ArrayList<EventData>();

		long currentMills = System.currentTimeMillis();
		long sixHoursAgo = DateUtil.getSixHourAgoTime(currentMills);
		long endingMonthTime = DateUtil.getEndingTimeOfMonth(currentMills);

		// The FB_CAL setting decides whether events whose eid starts with FB_ID_ are included.
		if (App.getAppSettings().getBoolean("FB_CAL", false)) {
			QueryBuilder<EventData, Integer> qb = queryBuilder();
			// The FB_ID_ clause is bounded above by endingMonthTime, the other clause only below
			// by sixHoursAgo; both are built on this single Where before or is applied.
			Where<EventData, Integer> where = qb.where();

			where.like("eid", "FB_ID_%").and().ge("startDate", sixHoursAgo).and().lt("startDate", endingMonthTime);

			where.not().like("eid", "FB_ID_%").and().ge("startDate", sixHoursAgo);

			where.or(where, where);

			qb.setWhere(where);
			// Sorted by startDate ascending, earliest first.
			result = qb.orderBy("startDate", true).query();
		} else {
			// Without FB_CAL, only events whose eid does not start with FB_ID_ and whose startDate
			// is at or after sixHoursAgo are returned, earliest first.
			result = queryBuilder().orderBy("startDate", true).where().not().like("eid", "FB_ID_%").and().ge("startDate", sixHoursAgo).query();
			// Excluding the eids which are synced from FB.
		}

		return result;
	}

	public List<EventData> getFBEvents(long minTime, long maxTime) throws SQLException {

		QueryBuilder<EventData, Integer> qb = queryBuilder();
		// Both bounds are inclusive: with minTime 100 and maxTime 200, events starting at 100 and
		// at 200 are both returned; the bounds must use the same units as startDate.
		List<EventData> result = qb.orderBy("startDate", true).where().like("eid", "FB_ID_%").and().ge("startDate", minTime).and().le("startDate", maxTime).query();

		return result;
	}
}
