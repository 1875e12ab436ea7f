/*
 * Represents one friend contact, stored through ORMLite in the friends table with uuid as key and
 * created through static factory methods, since the field-setting constructors are private. The
 * medium type is held twice: as the MediumType enum, which is not a column, and as
 * mediumTypeString, which is. setMediumType and setMediumTypeString each keep both in step, so a
 * loaded row gets its enum back. For the sms medium, mediumId is cut to digits and normalised by
 * formatPhoneNumber. compareTo puts cannonball friends first, and equals treats two friends as the
 * same when any one of three identifiers matches.
 */
package com.ixvefen.data;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName= "friends") 
public class FriendUserData extends CacheObject implements Serializable, Comparable<FriendUserData>{

	// These constant names are also the exact strings stored in the mediumType column, written
	// through toString in setMediumType.
	public enum MediumType
	{
		sms, fb, tw, cb, fs
	}

    public static final String FRIEND_NAME = "name";
	public static final String MEDIUM_ID = "mediumId";
	public static final String MEDIUM_TYPE = "mediumType";
	public static final String UUID = "uuid";
	public static final String IS_CANNONBALL = "isCannonball";
	public static final String ID_CANNONBALL = "idCannonball";
    public static final String HAS_PHONE_NUMBER = "hasPhoneNumber";
	public static final String PHONE_NUMBER = "phoneNumber";
    public static final String PHONEBOOK_PHOTO = "phonebookPhoto";
    public static final String DEEFAULT_AVATAR = "deefault_avatar";
	public static final String PHONE_CONTACT_ID = "phoneContactId";
    public static final String PHOTO = "photo";
    public static final String IS_EXTERNAL = "isExternal";

    // Codes for three of the media; getMediumTypeInt and getMediumTypeFromInt map between these
    // and the enum.
    public static final int SMS_MEDIUM_TYPE_INT = 2;
	public static final int FACEBOOK_MEDIUM_TYPE_INT = 3;
	public static final int TWITTER_MEDIUM_TYPE_INT = 4;

	@DatabaseField(columnName=FRIEND_NAME, useGetSet = true)
    private String name;

	@DatabaseField(columnName=MEDIUM_ID, useGetSet = true)
	private String mediumId;

    @DatabaseField(columnName=MEDIUM_TYPE, useGetSet = true)
    private String mediumTypeString;
	
    // Not a column. It is rebuilt from mediumTypeString by setMediumTypeString whenever ORMLite
    // loads a row.
    private MediumType mediumType;

	@DatabaseField(columnName=PHOTO, useGetSet = true)
    private String photo;

	// Primary key, so rows are stored and looked up by uuid.
	@DatabaseField(columnName=UUID, id = true, useGetSet = true)
    private String uuid;

	@DatabaseField(columnName=IS_CANNONBALL, useGetSet = true)
    private boolean isCannonball;

	@DatabaseField(columnName=ID_CANNONBALL, useGetSet = true)
    private String idCannonball;

    @DatabaseField(columnName=IS_EXTERNAL, useGetSet = true)
    private boolean isExternal;

    @DatabaseField(columnName=PHONE_NUMBER, useGetSet = true)
    private String phoneNumber;

    @DatabaseField(columnName=HAS_PHONE_NUMBER, useGetSet = true)
    private boolean hasPhoneNumber;

    @DatabaseField(columnName=PHONEBOOK_PHOTO, useGetSet = true)
    private String phonebookPhotoUri;

    @DatabaseField(columnName=DEEFAULT_AVATAR, useGetSet = true)
    private int defaultAvatar;

    @DatabaseField(columnName=PHONE_CONTACT_ID, useGetSet = true)
    private String phoneContactId;

    // dynamic parameters. Don't store to db.
    private boolean invited = false;

    // ORMLite needs this to create an instance for each loaded row before it calls the setters.
    public FriendUserData()
    {

    }

    // Sets the enum and mediumTypeString, so a stored row loads its medium type again. For sms,
    // mediumId is normalised with formatPhoneNumber.
    private FriendUserData (String name, String mediumId, MediumType mediumType, String photo)
    {
        this.name = name;
        if (mediumId != null && mediumType == MediumType.sms)
        {
            this.mediumId = formatPhoneNumber(mediumId);
        }
        else
        {
            this.mediumId = mediumId;
        }

        // isCannonball is derived only from the medium type here: cb gives true, every other type
        // gives false.
        if (mediumType == MediumType.cb)
        {
            setIsCannonball(true);
        }
        else
        {
            setIsCannonball(false);
        }
        setMediumType(mediumType);
        this.photo = photo;
    }

    // Same as the constructor above, but it also sets uuid, the primary key;
    // createUserDataFromUuid reaches it.
    private FriendUserData (String name, String uuid, String mediumId, MediumType mediumType, String photo)
    {
        this.name = name;
        this.uuid = uuid;
        if (mediumId != null && mediumType == MediumType.sms)
        {
            this.mediumId = formatPhoneNumber(mediumId);
        }
        else
        {
            this.mediumId = mediumId;
        }

        if (mediumType == MediumType.cb)
        {
            setIsCannonball(true);
        }
        else
        {
            setIsCannonball(false);
        }
        setMediumType(mediumType);
        this.photo = photo;
    }

    // Matches only the exact lowercase enum names, so any other non-null string, such as "SMS",
    // falls back to cb. A null argument throws NullPointerException at the first equals call.
    public static MediumType mediumTypeFromString (String mediumType)
    {
        return mediumType.equals("sms") ? MediumType.sms :
                mediumType.equals("fb") ? MediumType.fb :
                        mediumType.equals("tw") ? MediumType.tw :
                                mediumType.equals("cb") ? MediumType.cb :
                                        mediumType.equals("fs") ? MediumType.fs :
                                            MediumType.cb;
    }

    // Gives a readable label for each constant; for example, sms gives "SMS".
    public static String mediumTypeExtendedStringFromMediumType (MediumType mediumType)
    {
        return mediumType.name().equals("sms") ? "SMS" :
                mediumType.name().equals("fb") ? "Facebook" :
                        mediumType.name().equals("tw") ? "Twitter" :
                                mediumType.name().equals("cb") ? "Cannonball" :
                                        mediumType.name().equals("fs") ? "Foursquare" :
                                                "Cannonball";
    }

    // Keeps only the digits. Ten digits get a leading "1", eleven are kept as they are, and any
    // other count becomes the empty string. For example, "(555) 123-4567" has 10 digits and
    // becomes "15551234567", while "555-1234" has 7 and becomes "".
    private String formatPhoneNumber (String phoneNumber)
    {
        StringBuilder strippedNumberBuilder = new StringBuilder();
        for (int i=0; i<phoneNumber.length(); i++)
        {
            char c = phoneNumber.charAt(i);
            if (Character.isDigit(c))
                strippedNumberBuilder.append(c);
        }

        String strippedNumber = strippedNumberBuilder.toString();
        if (strippedNumber.length() == 10)
        {
            strippedNumber = "1"+strippedNumber;
        }
        else if (strippedNumber.length() != 11)
        {
            // neither 10, neither 11 digits. This is suspicious characters in phone. Just make it empty.
            strippedNumber = "";
        }

        return strippedNumber;
    }

    // Cannonball friends sort before all others. Inside the same group, names compare without
    // regard to case through toUpperCase, so a cannonball "zed" still comes before a
    // non-cannonball "amy". If either name is null, the result is 0.
    @Override
    public int compareTo(FriendUserData another)
    {
        if (name != null && another.getName() != null)
        {
            if (isCannonball  == another.getIsCannonball())
            {
                return name.toUpperCase().compareTo(another.getName().toUpperCase());
            }
            else if (!isCannonball && another.isCannonball)
            {
                return 1;
            }
            else if (isCannonball && !another.isCannonball)
            {
                return -1;
            }
        }

        return 0;
    }

    // Tests uuid, then mediumId, then phoneContactId, and returns true on the first one that is
    // non-empty on this object and equal on the other. So two friends that share only a phone
    // contact id count as equal. Null or empty values on this side never produce a match.
    public boolean equals (Object obj)
    {
        if (obj instanceof FriendUserData)
        {
            FriendUserData newData = (FriendUserData)obj;
            if (!TextUtils.isEmpty(uuid) && uuid.equals(newData.getUuid()))
            {
                return true;
            }
            else if (!TextUtils.isEmpty(mediumId) && mediumId.equals(newData.mediumId))
            {
                return true;
            }
            else if (!TextUtils.isEmpty(phoneContactId) && phoneContactId.equals(newData.phoneContactId))
            {
                return true;
            }
        }
        
        return false;
    }
    
	public String toString()
	{
		return getName();
	}
	
	
	public String getName() {
		return name;
	}
	
	// Normalisation happens only if mediumType is already sms when this runs. On a fresh object
	// mediumType is null, so the value is stored as given; call setMediumType first to get the
	// digits-only form.
	public void setMediumId(String mediumId) {
        if (mediumId != null && mediumType == MediumType.sms)
        {
            this.mediumId = formatPhoneNumber(mediumId);
        }
        else
        {
            this.mediumId = mediumId;
        }
    }

    public String getMediumId() {
		return mediumId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	// mediumType must be non-null, because toString is called on it.
	public void setMediumType(MediumType mediumType) {
        this.mediumType = mediumType;
		this.mediumTypeString = mediumType.toString();
	}
	
    public String getPhoneContactId() {
		return phoneContactId;
	}
	
	public void setPhoneContactId(String phoneContactId) {
		this.phoneContactId = phoneContactId;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public MediumType getMediumType ()
	{
		return mediumType;
	}

    public String getMediumTypeString()
    {
        return mediumTypeString;
    }

    public boolean getIsExternal ()
    {
        return isExternal;
    }

    public void setIsExternal (boolean isExternal)
    {
        this.isExternal = isExternal;
    }

	// Only sms, fb and tw have codes; cb and fs give 0. mediumType must be set before this is
	// called.
	public int getMediumTypeInt()
	{
		return (mediumType.equals(MediumType.sms)) ? SMS_MEDIUM_TYPE_INT : (mediumType.equals(MediumType.fb)) ? FACEBOOK_MEDIUM_TYPE_INT : (mediumType.equals(MediumType.tw)) ?  TWITTER_MEDIUM_TYPE_INT : 0;
	}

    // Any code other than 2, 3 or 4 gives cb. So an fs friend turned into 0 by getMediumTypeInt
    // comes back as cb.
    public static MediumType getMediumTypeFromInt (int mediumTypeInt)
    {
        MediumType mediumType;
        switch (mediumTypeInt)
        {
            case SMS_MEDIUM_TYPE_INT:
                mediumType = MediumType.sms;
                break;
            case FACEBOOK_MEDIUM_TYPE_INT:
                mediumType = MediumType.fb;
                break;
            case TWITTER_MEDIUM_TYPE_INT:
                mediumType = MediumType.tw;
                break;
            default:
                mediumType = MediumType.cb;

        }

        return mediumType;
    }


	public void setMediumTypeString(int mediumType) 
	{
		
	}

    // ORMLite calls this when it loads a row. The enum is rebuilt from the stored text through
    // mediumTypeFromString, so unknown text gives cb.
    public void setMediumTypeString(String mediumType)
    {
        this.mediumTypeString = mediumType;
        this.mediumType = mediumTypeFromString(mediumTypeString);
    }

    public static FriendUserData createUserDataFromUuid(String name, String uuid, String mediumId, MediumType mediumType, String photo)
    {
        return new FriendUserData(name, uuid, mediumId, mediumType, photo);
    }

    public static FriendUserData createUserData (String name, String mediumId, MediumType mediumType, String photo)
    {
        return new FriendUserData(name, mediumId, mediumType, photo);
    }

    // Uses the mobile number as mediumId, which is cut to digits only when the user's medium type
    // string maps to sms. uuid is set after construction.
    public static FriendUserData createUserData(CannonballUserData cud)
    {
        FriendUserData friend = new FriendUserData(cud.getFullName(), cud.getMobilenum(), mediumTypeFromString(cud.getMediumType()), cud.getPhoto());
        friend.setUuid(cud.getUuid());
        return friend;

    }

    public boolean getIsCannonball() {
		return isCannonball;
	}

	public void setIsCannonball(boolean isCannonball) {
		this.isCannonball = isCannonball;
	}

	public String getIdCannonball() {
		return idCannonball;
	}

    public void setIdCannonball(String idCannonball) {
        this.idCannonball = idCannonball;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean getHasPhoneNumber() {
        return hasPhoneNumber;
    }

    public void setHasPhoneNumber(boolean hasPhoneNumber) {
        this.hasPhoneNumber = hasPhoneNumber;
    }

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

    // invited is not a column, so every object loaded from the database starts with it false.
    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public String getPhonebookPhotoUri() {
        return phonebookPhotoUri;
    }

    public void setPhonebookPhotoUri(String phonebookPhotoUri) {
        this.phonebookPhotoUri = phonebookPhotoUri;
    }

    public int getDefaultAvatar() {
        return defaultAvatar;
    }

    public void setDefaultAvatar(int defaultAvatar) {
        this.defaultAvatar = defaultAvatar;
    }
}
