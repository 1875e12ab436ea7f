/*
 * Maps one activity row for ORMLite, with aid as the primary key. useGetSet makes ORMLite read and
 * write both fields through the getters and setters below, so those methods must keep their names.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The "what" of a plan (its activity name), stored by ORMLite keyed by aid.
 */
@DatabaseTable(tableName = "activity")
public class CannonballActivity extends CacheObject implements Serializable {

	/**
	 * These constants are the column names used in the annotations, so queries can refer to the
	 * columns without repeating the strings.
	 */
	public static final String AID = "aid",
			NAME = "name";

	@DatabaseField(columnName = AID, useGetSet = true, id = true)
	private Integer aid;

	@DatabaseField(columnName = NAME, useGetSet = true)
	private String name;

	public Integer getAid() {
		return aid;
	}
	public void setAid(Integer aid) {
		this.aid = aid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
