package com.ixvefen.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The days of one month that have plans. month is 0-based, as in Calendar.
 */
public class SocialMonth extends CacheObject implements Serializable {

	private final int year;
	private final int month;
	private final ArrayList<SocialDay> days = new ArrayList<SocialDay>();

	public SocialMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public int getYear() {
		return year;
	}
	public int getMonth() {
		return month;
	}
	public ArrayList<SocialDay> getDays() {
		return days;
	}
}
