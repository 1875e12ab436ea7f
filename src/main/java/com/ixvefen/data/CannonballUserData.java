/*
 * Represents a user both as an ORMLite row in table user and as an in-memory session object. Only
 * the annotated fields are columns, read and written through their getters and setters; tokens,
 * passwords, device ids, status, timezone and the message list exist only in memory. Two instances
 * are equal when their non-null uuids match. A shared all-empty instance serves as the bad-data
 * marker for isValid and dataIsBad, compareTo orders by status, and static helpers turn lists into
 * uuid maps or FriendUserData lists.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "user")
public class CannonballUserData extends CacheObject implements Serializable, Comparable<CannonballUserData> {
    public static final String UUID = "uuid";
    public static final String EMAIL = "email";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String PHOTO = "photo";
    public static final String FBID = "fbid";
    /**
     * isEnabled treats exactly this lowercase string as switched off.
     */
    private static final String FALSE = "false";
    public static final String FSID = "fsid";
    public static final String TWID="twid";
    public static final String TWNAME="twname";
    public static final String MOBILENUM = "mobilenum";
    public static final String DEFAULT_AVATAR = "default_avatar";
    public static final String IS_EXTERNAL = "isExternal";
    /**
     * Joins the first and last name with one space in getFullName.
     */
    public static final String NAME_FORMAT = "%1$s %2$s";

    /**
     * Built by the no-argument constructor, so its uuid is ""; equals then makes every user whose
     * uuid is "" count as bad data.
     */
    private static CannonballUserData badData = new CannonballUserData();


    /**
     * Defaults to false in every constructor; only toFriendUserDataList copies it onward.
     */
    @DatabaseField(columnName = IS_EXTERNAL, useGetSet = true)
    private boolean isExternal = false;

    /**
     * This is the primary key column, and it is also the only field that equals compares.
     */
    @DatabaseField(columnName = UUID, id = true, useGetSet = true)
    private String uuid;

    private String token;

    @DatabaseField(columnName = FIRSTNAME, useGetSet = true)
    private String firstName;

    @DatabaseField(columnName = LASTNAME, useGetSet = true)
    private String lastName;

    @DatabaseField(columnName = EMAIL, useGetSet = true)
    private String email;

    private String twkey;

    @DatabaseField(columnName = MOBILENUM, useGetSet = true)
    private String mobilenum;

    @DatabaseField(columnName = PHOTO, useGetSet = true)
    private String photo;

    @DatabaseField(columnName = FBID, useGetSet = true)
    private String fbid;

    @DatabaseField(columnName = TWID, useGetSet = true)
    private String twid;

    @DatabaseField(columnName = TWNAME, useGetSet = true)
    private String twname;

    private String twtoken;

    private String twtokenSecret;



    /**
     * Stored as a column and copied onto FriendUserData by both conversion helpers; it is 0 unless
     * set.
     */
    @DatabaseField(columnName = DEFAULT_AVATAR, useGetSet = true)
    private int defaultAvatar;

    private String fbtoken;

    @DatabaseField(columnName = FSID, useGetSet = true)
    private String fsid;

    private String fstoken;

    private String status;

    private String timezone;
    /**
     * Public, and created only by the full constructor; the three-argument constructor leaves it
     * null.
     */
    public List<MessageData> messageList;
    private String mediumType;
    private String oldPassword;

    private String newPassword;

    private String oldDeviceId;

    private String newDeviceId;




    /**
     * Sets every string it takes and gives messageList a fresh empty list; twkey, twtokenSecret,
     * the passwords and the device ids stay null.
     */
    public CannonballUserData(String uid, String token, String firstName, String lastName, String email, String mobilenum, String photo, String fbid, String fbtoken, String fsid, String fstoken, String twid,String twname,String twtoken, String timezone, String status, String mediumType)
    {
        this.uuid = uid;
        this.token = token;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobilenum = mobilenum;
        this.photo = photo;
        this.fbid = fbid;
        this.fbtoken = fbtoken;
        this.fsid = fsid;
        this.fstoken = fstoken;
        this.twid = twid;
        this.twname = twname;
        this.twtoken = twtoken;
        this.timezone = timezone;
        this.status = status;
        this.messageList = new ArrayList<>();
        this.mediumType = mediumType;
    }

    public CannonballUserData()
    {
        // All seventeen strings become "", so this object counts as bad data and fails isValid.
        this("","","","","","","","","","","","","","","","","");
    }

    /**
     * Sets only uuid, firstName and mediumType; every other string and messageList stay null.
     */
    public CannonballUserData(String uid, String firstName, String mediumType) {

        this.uuid = uid;
        this.firstName = firstName;
        this.mediumType = mediumType;
    }

    public String getUuid(){return uuid;}

    public String getToken(){return token;}

    public String getFirstName(){return firstName;}

    public String getLastName(){return lastName;}

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobilenum(String mobilenum) {
        this.mobilenum = mobilenum;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setMediumType(String mediumType) {
        this.mediumType = mediumType;
    }

    public String getEmail() {
        return email;
    }

    public String getMobilenum() {
        return mobilenum;
    }

    public String getPhoto() {
        return photo;
    }

    public String getFbid() {
        return fbid;
    }

    public String getFbtoken() {
        return fbtoken;
    }

    public String getFsid() {
        return fsid;
    }

    public String getFstoken() {
        return fstoken;
    }

    public boolean getIsExternal() {
        return isExternal;
    }

    public void setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public void setFbid(String id){ this.fbid=id;}

    public void setFbtoken(String fbtoken){ this.fbtoken=fbtoken;}

    public void setUuid(String uid){this.uuid=uid;}

    public void setToken(String token){this.token=token;}

    public void setFsid(String fsid){this.fsid=fsid;}

    public void setFstoken(String fstoken){this.fstoken=fstoken;}

    public String getMediumType() {
        return mediumType;
    }

    public String getFullName() {
        // Only null counts as missing, so a last name of "" gives "Ann " with a trailing space,
        // while "Lee" gives "Ann Lee".
        if (getLastName() == null) {
            return getFirstName();
        } else return (String.format(NAME_FORMAT, getFirstName(), getLastName()));
    }

    @Override
    public String toString() {
        // Lists ten fields; fbtoken, the tw fields, status, timezone, the passwords and the device
        // ids are left out.
        return "CannonballUserData{" +
                "uid='" + uuid + '\'' +
                ", token='" + token + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", mobilenum='" + mobilenum + '\'' +
                ", photo='" + photo + '\'' +
                ", fbid='" + fbid + '\'' +
                ", fsid='" + fsid + '\'' +
                ", fstoken='" + fstoken + '\'' +
                '}';
    }


    public boolean isValid() {
        // Null, "" and anything equal to badData are rejected; since equals compares uuid only, a
        // user with uuid "abc" is valid whatever its other fields hold.
        return uuid != null && !"".equals(this.uuid) && !equals(getBadData());
    }

    public static boolean dataIsBad(CannonballUserData yourData) {
        // True for any user whose uuid is "", while a null uuid gives false because equals needs a
        // non-null uuid on the caller; a null argument throws NullPointerException.
        return yourData.equals(badData);

    }

    public static CannonballUserData getBadData() {
        // Returns the shared instance itself, so setting fields on the result changes what
        // dataIsBad and isValid compare against.
        return badData;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTwid() {
        return twid;
    }

    public void setTwid(String twid) {
        this.twid = twid;
    }

    public String getTwname() {
        return twname;
    }

    public void setTwname(String twname) {
        this.twname = twname;
    }

    public String getTwtoken() {
        return twtoken;
    }

    public void setTwtoken(String twtoken) {
        this.twtoken = twtoken;
    }

    public String getTwtokenSecret() {
        return twtokenSecret;
    }

    public void setTwtokenSecret(String twTokenSecret) {
        this.twtokenSecret = twTokenSecret;
    }

    public String getTimezone() {

        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public static Map<String,CannonballUserData> listToMap(List<CannonballUserData> items){
        Map<String,CannonballUserData> rv=new HashMap<>();
        // A later item with the same uuid replaces an earlier one, and an empty list gives an
        // empty map.
        for(CannonballUserData item:items){
            rv.put(item.getUuid(),item);
        }
        return rv;
    }

    public String getNewDeviceId() {
        return newDeviceId;
    }

    public void setNewDeviceId(String newDeviceId) {
        this.newDeviceId = newDeviceId;
    }

    public String getOldDeviceId() {
        return oldDeviceId;
    }

    public void setOldDeviceId(String oldDeviceId) {
        this.oldDeviceId = oldDeviceId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean objIsSame = false;
        if (obj == null || !(obj instanceof CannonballUserData)) {
            objIsSame = false;
        } else {
            CannonballUserData user = (CannonballUserData) obj;
            // Two users with null uuids are never equal, and other fields such as names are
            // ignored, so an edited copy still equals the stored row.
            objIsSame = uuid != null && uuid.equals(user.getUuid());

        }

        return objIsSame;
    }

    /**
     * Higher statuses first: equal statuses give 0, and status "3" comes before "1". Both statuses
     * must be non-null.
     */
    @Override
    public int compareTo(CannonballUserData other) {
        if (status.equals(other.status)) {
            return 0;
        }
        if (status.equals("3") && other.status.equals("1")) {
            return -1;
        }
        // Reverses the String order, so "2" comes before "0"; the comparison is by characters, so
        // "9" also comes before "10".
        return other.status.compareTo(status);
    }

    public String getTwkey() {
        return twkey;
    }

    public void setTwkey(String twkey) {
        this.twkey = twkey;

    }

     public static List<FriendUserData> usersAttendingEvent(List<CannonballUserData> invites) {
        List<FriendUserData> friendUserDataList = new ArrayList<>();
        for (CannonballUserData item : invites) {
            // Requires the status to parse as an int above PlanStatus.STATUS_MAYBE; "" is skipped,
            // but a null or non-numeric status makes Integer.parseInt throw NumberFormatException.
            if (!"".equals(item.getStatus()) && Integer.parseInt(item.getStatus()) > PlanStatus.STATUS_MAYBE) {
                // Unlike in toFriendUserDataList, isExternal is not copied onto the result here.
                FriendUserData data = FriendUserData.createUserData(item.getFullName(), item.getUuid(), FriendUserData.MediumType.cb, item.getPhoto());
                data.setDefaultAvatar(item.getDefaultAvatar());
                data.setUuid(item.getUuid());
                friendUserDataList.add(data);
            }
        }
        return friendUserDataList;
    }



    /**
     * Converts every item with no filtering, giving one FriendUserData per input in the same
     * order.
     */
    public static List<FriendUserData> toFriendUserDataList(List<CannonballUserData> friends) {
        List<FriendUserData> friendUserDataList = new ArrayList<>();
        for (CannonballUserData item : friends) {
            FriendUserData data = FriendUserData.createUserData(item.getFullName(), item.getUuid(), FriendUserData.MediumType.cb, item.getPhoto());
            data.setDefaultAvatar(item.getDefaultAvatar());
            data.setUuid(item.getUuid());
            data.setIsExternal(item.isExternal);
            friendUserDataList.add(data);
        }
        return friendUserDataList;
    }

    public static boolean isEnabled(String medium) {
        // The check is case-sensitive, so "False" counts as enabled, while null, "" and "false" do
        // not.
        return medium != null && !medium.equals("") && !medium.equals(FALSE);
    }

    public int getDefaultAvatar() {
        return defaultAvatar;
    }

    public void setDefaultAvatar(int defaultAvatar) {
        this.defaultAvatar = defaultAvatar;
    }
}
