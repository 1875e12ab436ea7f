package com.ixvefen.data;

import java.io.Serializable;

/**
 * A reminder set on a plan (upid) by a user (uuid), timeDiff before it starts.
 */
public class PlanAlert extends CacheObject implements Serializable {

	private int id;
	private String upid;
	private String uuid;
	private long timestamp;
	private int timeDiff;

	public void setId(int id) {
		this.id = id;
	}
	public String getUpid() {
		return upid;
	}
	public void setUpid(String upid) {
		this.upid = upid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setTimeDiff(int timeDiff) {
		this.timeDiff = timeDiff;
	}
}
