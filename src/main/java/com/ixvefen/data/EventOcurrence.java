/*
 * Stores one dated occurrence of a plan as a row of the eventOcurrence table. Rows are keyed by
 * upoid, and upid and date are plain string columns.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "eventOcurrence")
public class EventOcurrence extends CacheObject implements Serializable, Comparable<EventOcurrence>{
	public static final String UPOID = "upoid";
	public static final String UPID = "upid";
	public static final String DATE = "date";
	
	@DatabaseField(columnName = UPOID, id = true, useGetSet = true)
	private String upoid;
	
	@DatabaseField(columnName = UPID, useGetSet = true)
	private String upid;
	
	/**
	 * Kept as a plain string; nothing here parses or orders it.
	 */
	@DatabaseField(columnName = DATE, useGetSet = true)
	private String date;
	
	/**
	 * ORMLite builds rows through a no-argument constructor, so this one must stay.
	 */
	public EventOcurrence(){
		super();
	}
	/**
	 * Sets only the key; upid and date stay null until their setters are called.
	 */
	public EventOcurrence(String upoid){
		super();
		this.upoid = upoid;
	}
	
	public EventOcurrence(String upoid, String upid, String date){
		super();
		this.upoid = upoid;
		this.upid = upid;
		this.date = date;
	}
	
	public String getUpoid() {
		return upoid;
	}
	public void setUpoid(String upoid) {
		this.upoid = upoid;
	}
	public String getUpid() {
		return upid;
	}
	public void setUpid(String upid) {
		this.upid = upid;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	@Override
	public int compareTo(EventOcurrence arg0) {
		return 0;
	}
}
