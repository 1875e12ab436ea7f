/*
 * Groups friends into one list per source, plus three counters, and is not mapped to a table.
 * changeSocialFriendLists makes the cannonball and streams lists the argument's own list objects,
 * so a later change to either list is seen through both objects. addFriendsToList instead appends
 * their contents. Both methods copy friendCount, offset and length from the argument and leave the
 * other lists untouched.
 */
package com.ixvefen.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendsData extends CacheObject implements Serializable {

	public List<FriendUserData> cannonballFriendList = new ArrayList<FriendUserData>();
	public List<FriendUserData> facebookFriendList = new ArrayList<FriendUserData>();
	public List<FriendUserData> twitterFriendList = new ArrayList<FriendUserData>();
	public List<FriendUserData> foursquareFriendList = new ArrayList<FriendUserData>();
	public List<FriendUserData> streamsList = new ArrayList <FriendUserData>();
	public List<FriendUserData> smsFriendList = new ArrayList<FriendUserData>();
	public List<FriendUserData> pickedFriendList = new ArrayList<FriendUserData>();
    public List<FriendUserData> invitesList = new ArrayList<FriendUserData>();
    public List<FriendUserData> requestsList = new ArrayList<FriendUserData>();
    
	public int friendCount;
	public int length;
	public int offset;

	public void changeSocialFriendLists(FriendsData friendsData)
	{
		cannonballFriendList = friendsData.cannonballFriendList;
		streamsList = friendsData.streamsList;
		friendCount = friendsData.friendCount;
		offset = friendsData.offset;
		length = friendsData.length;
	}

	/**
	 * addAll keeps duplicates, so adding the same page twice lists those friends twice.
	 */
	public void addFriendsToList(FriendsData friendsData)
	{
		cannonballFriendList.addAll(friendsData.cannonballFriendList);
		streamsList.addAll(friendsData.streamsList);
		friendCount = friendsData.friendCount;
		offset = friendsData.offset;
		length = friendsData.length;
	}
	
}
