/*
 * Maps one row of the ORMLite "status" table recording a user's attendance status for a plan,
 * keyed by the int sid. Statuses sort oldest first by timeStatus, and equals also compares only
 * timeStatus. toMessageData turns a status into a MessageData whose text is a localized sentence
 * picked by status and filled with the user's full name.
 */
package com.ixvefen.data;

import android.content.Context;

import com.ixvefen.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "status")
public class PlanStatus extends CacheObject implements Serializable, Comparable<PlanStatus>{

	/**
	 * Codes stored in the status column; formMessage maps each to a string resource.
	 */
	public static final int STATUS_INVITED=0,
	STATUS_NOT_ATTENDING=1,
	STATUS_MAYBE=2,
	STATUS_ATTENDING=3,
	STATUS_CHECKED_IN=4,
	STATUS_ON_MY_WAY=5,
	STATUS_SHOWING_UP_LATE=6,
	STATUS_WATCHING=7,
	STATUS_IM_HERE=8;
	
	public static final String UPID="upid",
			UUID="uuid",
			STATUS="status",
			SID="sid",
			TIMESTATUS="timeStatus";

	@DatabaseField(columnName = SID, useGetSet = true, id=true)
	private int sid;
	
	@DatabaseField(columnName = UPID, useGetSet = true)
	private String upid;
	
	@DatabaseField(columnName = UUID, useGetSet = true)
	private String uuid;
	
	@DatabaseField(columnName = STATUS, useGetSet = true)
	private int status;
	
	@DatabaseField(columnName = TIMESTATUS, useGetSet = true)
	private int timeStatus;
	
	/**
	 * Not persisted; toMessageData needs it set, since formMessage reads its full name.
	 */
	private CannonballUserData user;
	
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
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getTimeStatus() {
		return timeStatus;
	}
	public void setTimeStatus(int timeStatus) {
		this.timeStatus = timeStatus;
	}
	@Override
	public int compareTo(PlanStatus another) {
		// Ascending by timeStatus: 100 versus 200 gives -1, so earlier changes come first.
		return this.timeStatus>another.getTimeStatus()?1:
			this.timeStatus==another.getTimeStatus()?0:-1;
	}
	@Override
	public boolean equals(Object o) {
		if (o!=null){
			PlanStatus ps = (PlanStatus) o;
					// Only timeStatus is compared, so statuses from different users at the same
					// time are equal, consistent with compareTo returning 0.
					if (this.timeStatus==ps.getTimeStatus()){
						return true;
					}
		}
		return false;
	}
	
	public int getSid() {
		return sid;
	}
	public void setSid(int sid) {
		this.sid = sid;
	}
	public CannonballUserData getUser() {
		return user;
	}
	public void setUser(CannonballUserData user) {
		this.user = user;
	}
	
	public MessageData toMessageData(Context context){
		MessageData result=new MessageData();
		result.setMessage(formMessage(context));
		result.setTimestamp(timeStatus);
		result.user = user;
		return result;
	}
	
	private String formMessage(Context context){
		// Starts as the not-attending text so an unknown status code, which falls to the default
		// branch, still yields a message.
		int resId=R.string.status_message_notattending;
		switch (status) {
		case STATUS_ATTENDING:
			resId=R.string.status_message_attending;
			break;
		case STATUS_CHECKED_IN:
			resId=R.string.status_message_checkin;
			break;
		case STATUS_IM_HERE:
			resId=R.string.status_message_here;
			break;
		case STATUS_INVITED:
			resId=R.string.status_message_invitation;
			break;
		case STATUS_MAYBE:
			resId=R.string.status_message_might_attend;
			break;
		case STATUS_NOT_ATTENDING:
			resId=R.string.status_message_notattending;
			break;
		case STATUS_ON_MY_WAY:
			resId=R.string.status_message_on_way;
			break;
		case STATUS_SHOWING_UP_LATE:
			resId=R.string.status_message_showing_up_late;
			break;
		case STATUS_WATCHING:
			resId=R.string.status_message_watching;
			break;
		default:
			break;
		}
		// The chosen resource is a format pattern taking the full name as its single argument; for
		// status 3 the attending string is filled in.
		return String.format(context.getString(resId), user.getFullName());
	}
}
