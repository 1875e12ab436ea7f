/*
 * Maps one row of the ORMLite "invitation" table, keyed by the int iid, holding the time and the
 * inviter string. The external contact fields and the inviter user object are not annotated, so
 * they live in memory only and callers fill them.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "invitation")
public class UserInvitationData extends CacheObject implements Serializable {

	public final static String IID="iid",
	        TIMESTATUS = "timeStatus",
			INVITER = "inviter";
	
	/**
	 * Contact type codes; externalType is a nullable Integer, so an unset type stays null rather
	 * than matching any of these.
	 */
	public static final int 
			CONTACT_TYPE_EMAIL=1,
			CONTACT_TYPE_SMS=2,
			CONTACT_TYPE_FACEBOOKID=3,
			CONTACT_TYPE_TWITTERID=4;

	
	@DatabaseField(columnName=IID, useGetSet=true, id=true)
	private int iid;
	
	/**
	 * The timeStamp field is stored in the column named timeStatus, so queries must use
	 * TIMESTATUS.
	 */
	@DatabaseField(columnName= TIMESTATUS, useGetSet=true)
	private int timeStamp;

	@DatabaseField(columnName=INVITER, useGetSet=true)
	private String inviter;
	
	private String externalContact;
	
	private String externalName;
	
	private Integer externalType;
	
	private CannonballUserData userInviter;

	public int getIid() {
		return iid;
	}

	public void setIid(int iid) {
		this.iid = iid;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStatus) {
		this.timeStamp = timeStatus;
	}

	
	public String getExternalContact() {
		return externalContact;
	}

	public void setExternalContact(String externalContact) {
		this.externalContact = externalContact;
	}

	
	public String getExternalName() {
		return externalName;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	public Integer getExternalType() {
		return externalType;
	}

	public void setExternalType(Integer externalType) {
		this.externalType = externalType;
	}

	public String getInviter() {
		return inviter;
	}

	public void setInviter(String inviter) {
		this.inviter = inviter;
	}

	public CannonballUserData getUserInviter() {
		return userInviter;
	}

	public void setUserInviter(CannonballUserData userInviter) {
		this.userInviter = userInviter;
	}
}
