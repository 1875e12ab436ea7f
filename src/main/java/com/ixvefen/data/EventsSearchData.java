/*
 * Groups plans into three in-memory lists plus a last check-in plan; the class has no table
 * annotation, so it is not stored as an ORMLite row.
 */
package com.ixvefen.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventsSearchData extends CacheObject implements Serializable {
	/**
	 * The lists start empty, so the getters return non-null lists until a setter replaces one,
	 * possibly with null.
	 */
	private List<EventData> eventsList = new ArrayList<EventData>();
	private List<EventData> invitedList = new ArrayList<EventData>();
	private List<EventData> feedList = new ArrayList<EventData>();

	public EventsSearchData() {}
	
	public List<EventData> getEventsList() {
		return eventsList;
	}
	public void setEventsList(List<EventData> eventsList) {
		this.eventsList = eventsList;
	}
	public List<EventData> getFeedList() {
		return feedList;
	}
	public void setFeedList(List<EventData> feedList) {
		this.feedList = feedList;
	}
	public List<EventData> getInvitedList() {
		return invitedList;
	}

	public void setInvitedList(List<EventData> invitedList) {
		this.invitedList = invitedList;
	}

	/**
	 * Null until setLastcheckin is called.
	 */
	private EventData lastcheckin;

	public EventData getLastcheckin() {
		return lastcheckin;
	}

	public void setLastcheckin(EventData lastcheckin) {
		this.lastcheckin = lastcheckin;
	}
	
}
