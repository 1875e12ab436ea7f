/*
 * Maps a message row in the message table through ORMLite, keyed by the boxed mid, with text, an
 * int timestamp and two identifier strings. mediaData, eventStatus, eventData and user are not
 * columns, so they are empty on any object loaded from the database. compareTo orders messages
 * newest first.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName= "message") 
public class MessageData extends CacheObject implements Serializable, Comparable<MessageData>{
	
	public static final String MID = "mid";
	public static final String MESSAGE = "message";	
    public static final String TIMESTAMP = "timestamp";
    public static final String UUID = "uuid";
    public static final String UPID = "upid";

	// Boxed, so it may be null, as in the MessageData built by InvitationData.toMessageData.
	@DatabaseField (columnName=MID, id = true, useGetSet = true)
	private Integer mid;

	@DatabaseField (columnName=MESSAGE, useGetSet = true)
	private String message;
	
    @DatabaseField (columnName=TIMESTAMP, useGetSet = true)
    private int timestamp;

	@DatabaseField (columnName=UUID, useGetSet = true)
	private String uuid;

	@DatabaseField (columnName=UPID, useGetSet = true)
	private String upid;

	private MediaData mediaData;
	
	private String eventStatus;
	
	private EventData eventData;
	
	// Public and not a column; callers set it directly.
	public CannonballUserData user;

    public MessageData(){
    	
    }
	
	public MessageData(Integer mid, String message, int timestamp, String uuid) {
		this.mid = mid;
		this.message = message;
		this.timestamp = timestamp;
		this.uuid = uuid;
	}

	public Integer getMid() {
		return mid;
	}

	public void setMid(Integer mid) {
		this.mid = mid;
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

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public MediaData getMediaData() {
		return mediaData;
	}

	public void setMediaData(MediaData mediaData) {
		this.mediaData = mediaData;
	}

	public String getEventStatus() {
		return eventStatus;
	}

	public void setEventStatus(String eventStatus) {
		this.eventStatus = eventStatus;
	}

	public EventData getEventData() {
		return eventData;
	}

	public void setEventData(EventData eventData) {
		this.eventData = eventData;
	}

	// Larger timestamps sort first. For example, 200 against 100 returns -1, so sorting a list
	// puts the newest message at the start. Equal timestamps compare as 0.
	@Override
	public int compareTo(MessageData another) {
		
		int anotherTime = another.getTimestamp();
		if (this.timestamp > anotherTime) {
			return -1;
		} else if (this.timestamp == anotherTime) {
			return 0;
		} else {
			return 1;
		}
	}

    public String getUpid() {
        return upid;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }
}
