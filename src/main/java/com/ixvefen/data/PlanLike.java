package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A user's like of a plan, stored by ORMLite keyed by the int id; planId is the plan's upid and
 * userId the liker's uuid.
 */
@DatabaseTable(tableName = "plan_like")
public class PlanLike extends CacheObject implements Serializable {

	public static final String ID = "id",
			UPID = "upid",
			UUID = "uuid",
			TIMESTAMP = "timestamp";

	@DatabaseField(columnName = ID, useGetSet = true, id = true)
	private int id;

	@DatabaseField(columnName = UPID, useGetSet = true)
	private String planId;

	@DatabaseField(columnName = UUID, useGetSet = true)
	private String userId;

	@DatabaseField(columnName = TIMESTAMP)
	private long timestamp;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPlanId() {
		return planId;
	}
	public void setPlanId(String planId) {
		this.planId = planId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
