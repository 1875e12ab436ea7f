/*
 * Holds one plan as a row of the ORMLite plans table: the annotated fields are columns, and the
 * rest live only in the object. Status codes are the strings "0" to "8". The two static helpers
 * find a code's position in STATUS_ARRAY. They return that position, or use it as an index into a
 * caller's array of names. When fresh data arrives, changeData or updateMessagesAndMembers copy it
 * into an existing instance and refill the member, message and invite lists in place rather than
 * replacing them. Equality and hashing rest on eid alone, while natural ordering follows
 * startDate.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "plans")
public class EventData extends CacheObject implements Serializable, Comparable<EventData> {

	public static final String EID = "eid";
	public static final String UUID = "uuid";
	public static final String UMID = "umid";
	public static final String VID = "vid";
	public static final String VMID = "vmid";
	public static final String AID = "aid";
	public static final String EXTERNAL_ID = "externalId";
	public static final String IS_FB_EVENT = "fb_event";
	public static final String IS_FB_BIRTHDAY = "fb_birthday";
	public static final String IS_SHARED_FACEBOOK = "is_facebook";
	public static final String IS_SHARED_TWITTER = "is_twitter";
	public static final String IS_FULL = "is_full";
	public static final String IS_VIEWED = "is_viewed";
	public static final String FB_EVENT_AUTHOR = "fb_event_author";
	public static final String FB_EVENT_ATTENDEES = "attending";
	public static final String FB_EID = "fb_eid";
	public static final String G_EID = "g_eid";
	public static final String TIMESTAMP = "timestamp";
	public static final String DEFAULT_IMAGE = "default_image";
	public static final String ALLDAY = "allDay";
	public static final String STARTDATE = "startDate";
	public static final String ENDDATE = "endDate";
	public static final String STATUS = "status";
	public static final String REPEATOPTION = "repeatOption";
	public static final String ENDREPEATDATE = "endRepeatDate";
	public static final String FAVORITE = "favorite";
	public static final String NEW_PLAN = "new_plan";
	public static final String TYPE = "type";
	public static final String SUBSCRIPTION_ID = "subscriptionId";
	public static final String SUBSCRIPTION_URL = "subscriptionUrl";
	
	/**
	 * Status codes as stored in the status column; the helpers compare them with equals, so a code
	 * must match one of these strings exactly.
	 */
	public static final String STATUS_INVITED = "0";
	public static final String STATUS_NOT_ATTENDING = "1";
	public static final String STATUS_MAYBE = "2";
	public static final String STATUS_ATTENDING = "3";
	public static final String STATUS_CHECKING_IN = "4";
	public static final String STATUS_ON_MY_WAY = "5";
	public static final String STATUS_SHOWING_UP_LATE = "6";
	public static final String STATUS_WATCHING = "7";
	public static final String STATUS_IM_HERE = "8";
    
	/**
	 * This array has six entries while STATUS_ARRAY has nine, so findEventStatus called with it
	 * returns null for codes at positions 6 to 8.
	 */
	public static final String[] STATUS_NAMES_ARRAY = {"", "is not attending", "is attending", "", "checked in", ""};
	/**
	 * Lookup order for the status helpers: a code's position here is what checkDialogStatus
	 * returns and what findEventStatus uses as an index, e.g. STATUS_ATTENDING "3" sits at
	 * position 1. Reordering this array changes both results.
	 */
	public static final String[] STATUS_ARRAY = {STATUS_CHECKING_IN, STATUS_ATTENDING, STATUS_MAYBE, STATUS_NOT_ATTENDING, STATUS_INVITED, STATUS_ON_MY_WAY, STATUS_SHOWING_UP_LATE, STATUS_WATCHING, STATUS_IM_HERE};
	

	/**
	 * Primary key of the plans table. Because of useGetSet, ORMLite reads and writes every
	 * annotated column through its matching getter and setter, so those accessor names must stay
	 * as they are.
	 */
	@DatabaseField(columnName = EID, id = true, useGetSet = true)
	private String eid;
	@DatabaseField(columnName = UUID, useGetSet = true)
	private String uuid;
	@DatabaseField(columnName = UMID, useGetSet = true)
	private String umid;
	@DatabaseField(columnName = VID, useGetSet = true)
	private int vid;
	@DatabaseField(columnName = VMID, useGetSet = true)
	private String vmid;
	@DatabaseField(columnName = AID, useGetSet = true)
	private int aid;
	@DatabaseField(columnName = EXTERNAL_ID, useGetSet = true)
	private String externalId;
	@DatabaseField(columnName = IS_FB_EVENT, useGetSet = true)
	private boolean fbEvent = false;
	@DatabaseField(columnName = IS_FB_BIRTHDAY, useGetSet = true)
	private boolean fbBirthday;
	@DatabaseField(columnName = G_EID, useGetSet = true)
	private String g_eid;
	@DatabaseField(columnName = TIMESTAMP, useGetSet = true)
	private long timestamp;
	@DatabaseField(columnName = DEFAULT_IMAGE, useGetSet = true)
	private int defaultImage;
	@DatabaseField(columnName = ALLDAY, useGetSet = true)
	private boolean allDay;
	@DatabaseField(columnName = STARTDATE, useGetSet = true)
	private long startDate;
	@DatabaseField(columnName = ENDDATE, useGetSet = true)
	private long endDate;
	/**
	 * New instances start as not attending until a status is set or copied in by changeData.
	 */
	@DatabaseField(columnName = STATUS, useGetSet = true)
	private String status = STATUS_NOT_ATTENDING;
	@DatabaseField(columnName = REPEATOPTION, useGetSet = true)
	private int repeatOption;
	@DatabaseField(columnName = ENDREPEATDATE, useGetSet = true)
	private long endRepeatDate;
	@DatabaseField(columnName = FAVORITE, useGetSet = true)
	private boolean favorite;
	@DatabaseField(columnName = TYPE, useGetSet = true)
	private String type;
	/**
	 * Starts at -1 and keeps that value until setSubscriptionId is called.
	 */
	@DatabaseField(columnName = SUBSCRIPTION_ID, useGetSet = true)
	private int subscriptionId = -1;
	@DatabaseField(columnName = SUBSCRIPTION_URL, useGetSet = true)
	private String subscriptionUrl;
	@DatabaseField(columnName = FB_EVENT_ATTENDEES, useGetSet = true)
	private String fbEventAuthor;
	@DatabaseField(columnName = FB_EVENT_AUTHOR, useGetSet = true)
	private int fbEventAttendees;
	@DatabaseField(columnName = FB_EID, useGetSet = true)
	private String fb_eid;
	@DatabaseField(columnName = IS_FULL, useGetSet = true)
	private boolean isFull;
	@DatabaseField(columnName = IS_SHARED_FACEBOOK, useGetSet = true)
	private boolean shareFacebook;
	@DatabaseField(columnName = IS_SHARED_TWITTER, useGetSet = true)
	private boolean shareTwitter;
	@DatabaseField(columnName = IS_VIEWED, useGetSet = true)
	private boolean isViewed;
	/**
	 * This and the following fields have no column annotation, so they are not stored in the plans
	 * table; they exist only in the object and in its Java serialized form.
	 */
	private boolean isChallenge;
	
	
	
	private String img;
	private String thumbImg;
	private String activity;
	private String comment;
	private String locid;
	private String eventState;
	private boolean currentlyAttendingEvent;
	private boolean imInvited;
	private String Xcoord;
	private String Ycoord;
	private boolean stillLoading = false;
	private Boolean isPrivate;
	private boolean shareGCal;
	private LocationData location;
	private int memberCount;
	/**
	 * The four lists start empty and non-null so changeData can clear and refill them, but their
	 * setters can replace them with any list, including null.
	 */
	private List<CannonballUserData> membersList = new ArrayList<CannonballUserData>();
	private List<MessageData> messagesList = new ArrayList<MessageData>();
	private List<CannonballUserData> invitesList = new ArrayList<CannonballUserData>();
	private List<FriendUserData> invitedList = new ArrayList<FriendUserData>();
	
	private List<InvitationData> invitations;
	private CalendarRepetition repetition;
	private boolean fromCalendar;
	private CannonballUserData author;
	private long favoriteCount;
	/**
	 * Null until setLikes is called or until getLikes first runs, which stores an empty list here.
	 */
	private List<PlanLike> likes;
	private boolean refreshigLikes = false;
	private boolean selectableDate;
	private ArrayList<EventOcurrence> eventOcurrences = new ArrayList<EventOcurrence>();
	private Stream myStream;
	private boolean shareFoursquare;
	
	/**
	 * @param statusArray - list of status full names
	 * @param eventStatus - event status value
	 * @return event status full name (e.g.'is attending')
	 */
	public static String findEventStatus(String[] statusArray, String eventStatus) {
		// Walks STATUS_ARRAY to find the code's position, then returns the name at that position
		// in statusArray, or null if the array is too short. For "5" the position is 5. An unknown
		// or null code lets the loop run to the end with position 9, so the result is null unless
		// statusArray has ten or more entries. A null statusArray throws NullPointerException.
		int index = 0;
		for (String status : STATUS_ARRAY) {
			if (status.equals(eventStatus)) {
				break;
			}
			index++;
		}
		return statusArray.length > index ? statusArray[index] : null;
	}
	/**
	 * @param checkStatus - status to look up
	 * @return index of status in STATUS_ARRAY, or -1 if not found
	 */
	public static int checkDialogStatus(String checkStatus) {
		// Returns the code's position in STATUS_ARRAY, e.g. "4" gives 0 and "8" gives 8. The check
		// flag is needed because a loop with no match leaves the counter at 8, a valid position;
		// the flag turns that case, including a null code, into -1.
		int index = -1;
		boolean check = false;
		for (String status : STATUS_ARRAY) {
			index++;
			if (status.equals(checkStatus)) {
				check = true;
				break;
			}
		}
		if (!check) {
			index = -1;
		}
		return index;
	}
	/**
	 * @param eventData - new data model for event
	 */
	public void changeData(EventData eventData) {
		// Copies only the identifiers, start date, status, display fields and lists listed here;
		// every other field, such as endDate, author or the share flags, keeps its current value.
		// The likes list and location are taken by reference, so both objects then share them;
		// getLikes creates the source's likes list first if it was null.
		this.g_eid = eventData.getG_eid();
		this.fb_eid = eventData.getFb_eid();
		this.eid = eventData.getEid();
		this.umid = eventData.getUmid();
		this.vmid = eventData.getVmid();
		this.startDate = eventData.getStartDate();
		this.favorite = eventData.getFavorite();
		this.likes = eventData.getLikes();
		this.locid = eventData.getLocid();
		this.eventState = eventData.getEventState();
		this.activity = eventData.getActivity();
		this.status = eventData.getStatus();
		this.memberCount = eventData.getMemberCount();
		this.currentlyAttendingEvent = eventData.getCurrentlyAttendingEvent();
		this.location = eventData.getLocation();
		this.img = eventData.getImg();
		// Lists are cleared and refilled rather than replaced, so anyone holding this object's
		// list sees the new contents. A null list on either object makes clear or addAll throw
		// NullPointerException.
		this.membersList.clear();
		this.membersList.addAll(eventData.getMembersList());
		this.messagesList.clear();
		this.messagesList.addAll(eventData.getMessagesList());
		// Messages end up in the reverse of eventData's order; updateMessagesAndMembers copies
		// them without reversing, so the two methods leave messages in opposite orders.
		Collections.reverse(this.messagesList);
		this.invitesList.clear();
		this.invitedList.clear();
		this.invitedList.addAll(eventData.getInvitedList());
		this.invitesList.addAll(eventData.getInvitesList());
	}

	/**
	 * @param eventData - new data model for event
	 */
	public void updateMessagesAndMembers(EventData eventData) {
		// The null checks guard this object's lists, which a setter may have set to null;
		// eventData's lists are not checked and must be non-null. Fields other than these four
		// lists and memberCount keep their values.
		if (messagesList != null) {
			this.messagesList.clear();
			this.messagesList.addAll(eventData.getMessagesList());
		}
		if (membersList != null) {
			membersList.clear();
			this.membersList.addAll(eventData.getMembersList());
			// memberCount is copied only when this object's members list is present, keeping the
			// count tied to the list it describes.
			this.memberCount = eventData.getMemberCount();
		}
		if (this.invitesList != null) {
			this.invitesList.clear();
			this.invitesList.addAll(eventData.getInvitesList());
		}
		if (this.invitedList != null) {
			this.invitedList.clear();
			this.invitedList.addAll(eventData.getInvitedList());
		}
	}
	/**
	 * Check if event data is calendar event
	 */
	public boolean isCalendarEvent() {
		// True when either id starts with "from_gCalendar"; a null eid just falls through to the
		// g_eid test.
		return (this.eid != null && this.eid.startsWith("from_gCalendar"))
			|| (this.g_eid != null && this.g_eid.startsWith("from_gCalendar"));
	}
	
	public String getG_eid() {
		return g_eid;
	}
	public void setG_eid(String g_eid) {
		this.g_eid = g_eid;
	}
	public String getFb_eid() {
		return fb_eid;
	}
	public void setFb_eid(String fb_eid) {
		this.fb_eid = fb_eid;
	}
	
	public String getFbEventAuthor() {
		return fbEventAuthor;
	}
	public void setFbEventAuthor(String fbEventAuthor) {
		this.fbEventAuthor = fbEventAuthor;
	}
	public int getFbEventAttendees() {
		return fbEventAttendees;
	}
	public void setFbEventAttendees(int fbEventAttendees) {
		this.fbEventAttendees = fbEventAttendees;
	}
	
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalEventId) {
		this.externalId = externalEventId;
	}
	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	
	public int getRepeatOption() {
		return repeatOption;
	}
	public void setRepeatOption(int repeatOption) {
		this.repeatOption = repeatOption;
	}
	
	public long getEndRepeatDate() {
		return endRepeatDate;
	}
	public void setEndRepeatDate(long endRepeat) {
		this.endRepeatDate = endRepeat;
	}
	public String getLocid() {
		return locid;
	}
	public void setLocid(String locid) {
		this.locid = locid;
	}
	public LocationData getLocation() {
		return location;
	}
	public void setLocation(LocationData location) {
		this.location = location;
	}
	/**
	 * @return full name of event state
	 */
	public String getEventState() {
		return eventState;
	} 
	/**
	 * @return event status (e.g.'3' for is attending)
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setEventState(String eventState) {
		this.eventState = eventState;
	}
	 
	public int getAid() {
		return aid;
	}
	public void setAid(int categoryId) {
		this.aid = categoryId;
	}
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	public String getSubscriptionImageUrl() {
		return subscriptionImageUrl;
	}
	public void setSubscriptionImageUrl(String subscriptionImageUrl) {
		this.subscriptionImageUrl = subscriptionImageUrl;
	}
	
	/**
	 * Declared without a column annotation, so it is not stored in the plans table.
	 */
	private String subscriptionImageUrl;
	public String getSubscriptionUrl() {
		return subscriptionUrl;
	}
	public void setSubscriptionUrl(String subscriptionUrl) {
		this.subscriptionUrl = subscriptionUrl;
	}
	public String getActivity() {
		// An unset activity reads as an empty string, so this never returns null.
		return activity == null ? "" : activity;
	}
	public void setActivity(String activity) {
		this.activity = activity;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	public List<CannonballUserData> getMembersList() {
		return membersList;
	}
	public void setMembersList(List<CannonballUserData> membersList) {
		this.membersList = membersList;
	}
	public List<MessageData> getMessagesList() {
		return messagesList;
	}
	public void setMessagesList(List<MessageData> messages) {
		// Appends rather than replaces, and ignores null or empty input; call clearMessageList
		// first to replace the contents.
		if (messages != null && messages.size() > 0) {
			this.messagesList.addAll(messages);
		}
	}
	public void clearMessageList() {
		messagesList.clear();
	}
	public void addMessage(MessageData message) {
		if (message != null) {
			this.messagesList.add(message);
		}
	}
	public void sortMessageList() {
		// The order comes from MessageData's own compareTo; messages that compare equal keep their
		// relative order because Collections.sort is stable.
		Collections.sort(this.messagesList);
	}
	public List<CannonballUserData> getInvitesList() {
		return invitesList;
	}
	public void setInvitesList(List<CannonballUserData> invitesList) {
		this.invitesList = invitesList;
	}
	public Boolean isPrivate() {
		// Returns null until setPrivate is called, so unboxing the result to boolean before then
		// throws NullPointerException.
		return isPrivate;
	}
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	
	public boolean getShareFacebook() {
		return shareFacebook;
	}
	public void setShareFacebook(boolean shareFacebook) {
		this.shareFacebook = shareFacebook;
	}
	public boolean isShareFoursquare() {
		return shareFoursquare;
	}
	public void setShareFoursquare(boolean shareFoursquare) {
		this.shareFoursquare = shareFoursquare;
	}
	
	public boolean getShareTwitter() {
		return shareTwitter;
	}
	public void setShareTwitter(boolean shareTwitter) {
		this.shareTwitter = shareTwitter;
	}
	
	public boolean isShareGCal() {
		return shareGCal;
	}
	public void setShareGCal(boolean shareGCal) {
		this.shareGCal = shareGCal;
	}
	public boolean getCurrentlyAttendingEvent() {
		return currentlyAttendingEvent;
	}
	public void setCurrentlyAttendingEvent(boolean currentlyAttendingEvent) {
		this.currentlyAttendingEvent = currentlyAttendingEvent;
	}
	public String getXcoord() {
		return Xcoord;
	}
	public void setXcoord(String xcoord) {
		this.Xcoord = xcoord;
	}
	public String getYcoord() {
		return Ycoord;
	}
	public void setYcoord(String ycoord) {
		this.Ycoord = ycoord;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String value) {
		this.comment = value;
	}
	public List<FriendUserData> getInvitedList() {
		return invitedList;
	}
	public void setInvitedList(List<FriendUserData> invitedList) {
		this.invitedList = invitedList;
	}
	public boolean imInvited() {
		return imInvited;
	}
	public void setImInvited(boolean imInvited) {
		this.imInvited = imInvited;
	}
	public boolean isSelectableDate() {
		return selectableDate;
	}
	
	public void setSelectableDate(boolean selectableDate) {
		this.selectableDate = selectableDate;
	}
	
	@Override
	public int compareTo(EventData another) {
		// Orders by startDate ascending, e.g. 100 against 200 gives -1. The longs are compared
		// directly instead of being subtracted, so large gaps cannot overflow the int result. No
		// other field is consulted, so two plans with the same start compare as 0 even when their
		// eids differ.
		return startDate > another.getStartDate() ? 1 : startDate == another.getStartDate() ? 0 : -1;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		// An object always equals itself, even when its eid is null; any two distinct instances
		// with null eids are unequal.
		if (o == this) {
			equals = true;
		} else if (o instanceof EventData) {
			// Only an EventData with a set eid can be equal; no other field takes part in equality.
			EventData event = (EventData)o;
			equals = this.eid != null && this.eid.equals(event.eid);
		}
		return equals;
	}

	@Override
	public int hashCode() {
		// Only eid feeds the hash, matching equals; a null eid hashes to 0.
		return eid == null ? 0 : eid.hashCode();
	}
	public long getEndDate() {
		return endDate;
	}
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	/**
	 * Another name for aid: these methods and getAid/setAid read and write the same field.
	 */
	public int getCategoryId() {
		return aid;
	}
	public void setCategoryId(int categoryId) {
		this.aid = categoryId;
	}

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	
	public String getThumbImg() {
		return thumbImg;
	}
	public void setThumbImg(String thumbImg) {
		this.thumbImg = thumbImg;
	}
	
	public CannonballUserData getAuthor() {
		return author;
	}
	public void setAuthor(CannonballUserData author) {
		this.author = author;
	}
	public int getSubscriptionId() {
		return subscriptionId;
	}
	public void setSubscriptionId(int subscriptionId) {
			this.subscriptionId = subscriptionId;
	}
	public int getVid() {
		return vid;
	}
	public void setVid(int vid) {
		this.vid = vid;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setIsViewed(boolean value) {
		this.isViewed = value;
	}
	public boolean getIsViewed() {
		return this.isViewed;
	}
	public List<InvitationData> getInvitations() {
		return invitations;
	}
	public void setInvitations(List<InvitationData> invitations) {
		this.invitations = invitations;
	}
	public String getUmid() {
		return umid;
	}
	public void setUmid(String umid) {
		this.umid = umid;
	}
	public String getVmid() {
		return vmid;
	}
	public void setVmid(String vmid) {
		this.vmid = vmid;
	}
	public boolean stillLoading() {
		return stillLoading;
	}
	public void setStillLoading(boolean stillLoading) {
		this.stillLoading = stillLoading;
	}
	public boolean getFbEvent() {
		return fbEvent;
	}
	public boolean getFbBirthday() {
		return fbBirthday;
	}
	
	public void setFbEvent(boolean fbEvent) {
		this.fbEvent = fbEvent;
	}
	public void setFbBirthday(boolean fbBirthday) {
		this.fbBirthday = fbBirthday;
	}
	public CalendarRepetition getRepetition() {
		return repetition;
	}
	public void setRepetition(CalendarRepetition repetition) {
		this.repetition = repetition;
	}
	public boolean isFromCalendar() {
		return fromCalendar;
	}
	/**
	 * Should be true if data comes from system calendar
	 * @param fromCalendar
	 */
	public void setFromCalendar(boolean fromCalendar) {
		this.fromCalendar = fromCalendar;
	}
	
	public void setIsFull(boolean value) {
		this.isFull = value;
	}
	public boolean getIsFull() {
		return this.isFull;
	}
	public int getDefaultImage() {
		return defaultImage;
	}
	public void setDefaultImage(int defaultImage) {
		this.defaultImage = defaultImage;
	}
	public boolean getAllDay() {
		return this.allDay;
	}
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	public boolean getFavorite() {
		return this.favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public long getFavoriteCount() {
		return this.favoriteCount;
	}
	public void setFavoriteCount(long favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
	
	public List<PlanLike> getLikes() {
		// Creates the list on first read, so this never returns null and items added to the
		// returned list stay in this object.
		if(likes == null){
			likes = new ArrayList<PlanLike>();
		}
		return likes;
	}
	public void setLikes(List<PlanLike> likes) {
		this.likes = likes;
	}
	public boolean refreshingLikes() {
		return refreshigLikes;
	}
	public void setRefreshingLikes(boolean b) {
		this.refreshigLikes = b;
	}
	public ArrayList<EventOcurrence> getEventOcurrences() {
		return eventOcurrences;
	}
	public void setEventOcurrences(ArrayList<EventOcurrence> eventOcurrences) {
		this.eventOcurrences = eventOcurrences;
	}
	public Stream getMyStream() {
		return myStream;
	}
	public void setMyStream(Stream myStream) {
		this.myStream = myStream;
	}
	public boolean getIsChallenge() {
		return this.isChallenge;
	}
	public void setIsChallenge(boolean isChallenge) {
		this.isChallenge = isChallenge;
	}

	

}
