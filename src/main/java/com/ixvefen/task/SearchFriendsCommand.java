/*
 * Sets up the "account/searchcontacts/" request with the search text. Matches are parsed with
 * SearchFriendsParser into a user list.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.SearchFriendsParser;

import java.util.ArrayList;

public class SearchFriendsCommand extends CannonballRestCommand<ArrayList<CannonballUserData>> {

	public SearchFriendsCommand(Context context, CannonballUserData userData, String search) {
		super("account/searchcontacts/", context);
		parser = new SearchFriendsParser();
		params.add("search", search);
	}
}
