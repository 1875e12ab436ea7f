/*
 * Links an event URI, which is the table key, to a plan eid in the gcal_meta_data table; toString
 * prints the URI and the eid separated by two spaces.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "gcal_meta_data")
public class EventGcalMetaData extends CacheObject implements Serializable {
	
	public static final String GCAL_ID = "eid";
	public static final String GCAL_URI = "uri";
	
	@DatabaseField(columnName = GCAL_ID, useGetSet = true)
	private String eid;
	/**
	 * The URI, not the eid, is the primary key, so each URI has one row while nothing stops one
	 * eid from appearing under several URIs.
	 */
	@DatabaseField(columnName = GCAL_URI, id = true,  useGetSet = true)
	private String eventUri;
	
	public String getEventUri() {
		return eventUri;
	}

	public void setEventUri(String eventUri) {
		this.eventUri = eventUri;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	@Override
	public String toString(){
		return eventUri + "  " + eid;
	}
	


}
