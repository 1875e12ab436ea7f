/*
 * Maps one invitation row in the invitation table through ORMLite, keyed by the int iid. Only the
 * fields annotated with DatabaseField are columns. externalName, externalType and the two
 * CannonballUserData references live only on the object, so they are absent on a row loaded again
 * from the database. toMessageData turns an invitation into a MessageData that carries a fixed
 * text and the invitation's time.
 */
package com.ixvefen.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName= "invitation") 
public class InvitationData extends CacheObject implements Serializable{

	// Int codes for kinds of contact.
	public static final int CONTACT_TYPE_EMAIL = 1;
	public static final int CONTACT_TYPE_SMS = 2;
	public static final int CONTACT_TYPE_FACEBOOKID = 3;
	public static final int CONTACT_TYPE_TWITTERID = 4;

	public static final String IID = "iid";
	public static final String UPID = "upid"; 
    public static final String TIMESTATUS = "timeStatus";
    public static final String EXTERNAL_CONTACT = "externalContact";
    public static final String INVITER = "inviter";
    public static final String UUID = "uuid";

	// Primary key. Being an int, it is 0 on a new object until setIid is called.
	@DatabaseField(columnName=IID, id = true, useGetSet = true)
	private int iid;

    @DatabaseField(columnName=UPID, useGetSet = true)
    private String upid;

	@DatabaseField(columnName=TIMESTATUS, useGetSet = true)
    private int timeStatus;

	@DatabaseField(columnName=EXTERNAL_CONTACT, useGetSet = true)
    private String externalContact;

	private String externalName;

	// Boxed, so it stays null until it is set.
	private Integer externalType;

    @DatabaseField(columnName=INVITER, useGetSet = true)
    private String inviter;

    @DatabaseField(columnName=UUID, useGetSet = true)
    private String uuid;

	private CannonballUserData user;

	private CannonballUserData userInviter;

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

    public int getIid() {
        return iid;
    }

    public void setIid(int iid) {
        this.iid = iid;
    }

    public int getTimeStatus() {
        return timeStatus;
    }

    public void setTimeStatus(int timeStatus) {
        this.timeStatus = timeStatus;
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

	public CannonballUserData getUser() {
		return user;
	}

	public void setUser(CannonballUserData user) {
		this.user = user;
	}

	public CannonballUserData getUserInviter() {
		return userInviter;
	}

	public void setUserInviter(CannonballUserData userInviter) {
		this.userInviter = userInviter;
	}

    // Sets only the message text "invited" and the timestamp, which is copied from timeStatus.
    // mid, uuid and upid stay null. Because MessageData.compareTo orders by timestamp, the result
    // sorts among messages by the invitation's timeStatus.
    public MessageData toMessageData(Context context) {

	    MessageData md = new MessageData();
		
		md.setMessage("invited");

	    md.setTimestamp(this.timeStatus);

	    return md;
	}
}
