/*
 * Sets up the "account/removecontact/" request for the contact whose uuid is given. The reply is
 * parsed with SearchFriendsParser into a user list.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.SearchFriendsParser;

import java.util.ArrayList;

public class RemoveFriendCommand extends CannonballRestCommand<ArrayList<CannonballUserData>> {

	public RemoveFriendCommand(Context context, CannonballUserData userData, String uid) {
		super("account/removecontact/", context);
		parser = new SearchFriendsParser();
		params.add("contactuuid", uid);
	}
}
