/*
 * Groups plans under one fixed date. The list starts empty, and callers add to it through
 * getEvents, which returns the live list rather than a copy.
 */
package com.ixvefen.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The plans of one calendar day.
 */
public class SocialDay extends CacheObject implements Serializable {

	private final Date date;
	private final ArrayList<EventData> events = new ArrayList<EventData>();

	public SocialDay(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}
	public int getDayOfMonth() {
		// Calendar.getInstance uses the device's default time zone, so near midnight the day
		// number can differ from the UTC day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	public ArrayList<EventData> getEvents() {
		return events;
	}
}
