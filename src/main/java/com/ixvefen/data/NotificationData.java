/*
 * Maps one row of the ORMLite "notification" table to an object, with each persisted column named
 * by a public constant so queries can reuse the same strings. ORMLite reads and writes every
 * annotated field through its getter and setter because each one sets useGetSet. The sender user,
 * the event and a count are kept in memory only and are filled in by callers. Instances sort
 * newest first and are equal when their nid ids match, so they can be deduplicated in sets and
 * maps.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "notification")
public class NotificationData extends CacheObject implements Serializable, Comparable<NotificationData> {
	
	/**
	 * Not annotated, so ORMLite never stores it; it stays zero until setCount is called.
	 */
	private long count;
	
	public final static String NID="nid",
	UPID="upid",
	SENDER_UUID="sender_uuid",
	TYPE="type",
	PMID="pmid",
	SID="sid",
	IID="iid",
	MESSAGE="message",
	TIMESTAMP="timestamp",
	READED="readed";
	
	/**
	 * Values expected in the type column; type is a plain String, so nothing limits it to these.
	 */
	public final static String TYPE_INVITED="invited-to-plan",
			TYPE_CREATE="create-plan",
			TYPE_PLAN_CHANGED="change-in-plan",
			TYPE_COMMENT="message-in-plan",
			TYPE_ATTENDING="someone-attending",
			TYPE_CHECKIN="someone-checks-in";

	/**
	 * Values for the readed column, which is held as an int rather than a boolean.
	 */
	public final static int READED_YES=1,
						    READED_NOT=0;
	
    /**
     * Primary key; equals and hashCode depend on it alone.
     */
    @DatabaseField(columnName=NID, useGetSet = true, id=true)
    private String nid;

    @DatabaseField(columnName=UPID, useGetSet = true)
    private String Upid;

    @DatabaseField(columnName=SENDER_UUID, useGetSet = true)
    private String senderUuid;

    @DatabaseField(columnName=TYPE, useGetSet = true)
    private String type;

    @DatabaseField(columnName=PMID, useGetSet = true)
    private String pmid;

    @DatabaseField(columnName=SID, useGetSet = true)
    private String sid;

    @DatabaseField(columnName=IID, useGetSet = true)
    private String iid;

    @DatabaseField(columnName=TIMESTAMP, useGetSet = true)
    private int timestamp;

    @DatabaseField(columnName=READED, useGetSet = true)
    private int readed;
    
    @DatabaseField(columnName=MESSAGE, useGetSet = true)
    private String message;

    private CannonballUserData senderUser;


    private EventData event;

	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public String getUpid() {
		return Upid;
	}

	public void setUpid(String upid) {
		Upid = upid;
	}

	public String getSenderUuid() {
		return senderUuid;
	}

	public void setSenderUuid(String senderUuid) {
		this.senderUuid = senderUuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPmid() {
		return pmid;
	}

	public void setPmid(String pmid) {
		this.pmid = pmid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getIid() {
		return iid;
	}

	public void setIid(String iid) {
		this.iid = iid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getReaded() {
		return readed;
	}

	public void setReaded(int readed) {
		this.readed = readed;
	}

	public CannonballUserData getSenderUser() {
		return senderUser;
	}

	public void setSenderUser(CannonballUserData senderUser) {
		this.senderUser = senderUser;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public EventData getEvent() {
		return event;
	}

	public void setEvent(EventData event) {
		this.event = event;
	}

	@Override
	public int compareTo(NotificationData another) {
		// Orders by timestamp descending: timestamps 200 and 100 give -1, placing the 200 entry
		// first in a sorted list.
		return this.timestamp>another.getTimestamp()?-1:
				this.timestamp==another.getTimestamp()?0:1;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result=false;
		if ((obj instanceof NotificationData)&&(obj!=null)) {
			NotificationData newData=(NotificationData)obj;
			// Two notifications whose nid is null also count as equal, matching hashCode returning
			// 0 for a null nid.
			if (this.nid==null ? newData.getNid()==null : this.nid.equals(newData.getNid())) {
				result=true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return nid==null ? 0 : nid.hashCode();
	}

}
