/*
 * Maps one row of the ORMLite "plan_media" table, keyed by umid, with each column named by a
 * public constant and accessed through getters and setters. The user field is not persisted;
 * toMessageData copies it, along with the time and uri, into a MessageData entry so a media item
 * can be shown as a message.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "plan_media")
public class PlanMedia extends CacheObject implements Serializable {

	public final static String UMID = "umid", UPID = "upid", UUID = "uuid",
			URI = "uri", URI_THUMB = "uri_thumb", TYPE = "type",
			TIME_STAMP = "time_stamp",  CREATED_AT="created_at";
	
	@DatabaseField(columnName = UMID, useGetSet = true, id=true)
	private String umid;

	@DatabaseField(columnName = UPID, useGetSet = true)
	private String upid;
	
	@DatabaseField(columnName = UUID, useGetSet = true)
	private String uuid;
	
	@DatabaseField(columnName = URI, useGetSet = true)
	private String uri;
	
	@DatabaseField(columnName = URI_THUMB, useGetSet = true)
	private String uriThumb;
	
	@DatabaseField(columnName = TYPE, useGetSet = true)
	private int type;

	@DatabaseField(columnName = TIME_STAMP, useGetSet = true)
	private int timeStamp;
	
	@DatabaseField(columnName = CREATED_AT, useGetSet = true)
	private long createdAt;
	
	/**
	 * Not annotated, so ORMLite does not store it.
	 */
	private CannonballUserData user;

	public String getUmid() {
		return umid;
	}

	public void setUmid(String umid) {
		this.umid = umid;
	}

	public String getUpid() {
		return upid;
	}

	public void setUpid(String upid) {
		this.upid = upid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUriThumb() {
		return uriThumb;
	}

	public void setUriThumb(String uriThumb) {
		this.uriThumb = uriThumb;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public long getCreatedAt() {
		return createdAt;
	}

	@Override
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	
	public CannonballUserData getUser() {
		return user;
	}

	public void setUser(CannonballUserData user) {
		this.user = user;
	}

	/**
	 * Carries over only the user, timeStamp and uri; the thumbnail, type and ids are dropped, and
	 * the MediaData gets just its url.
	 */
	public MessageData toMessageData(){
		MessageData result=new MessageData();
		result.user=user;
		result.setTimestamp(timeStamp);
		MediaData md=new MediaData();
		md.setUrl(uri);
		result.setMediaData(md);
		return result;
	}
}
