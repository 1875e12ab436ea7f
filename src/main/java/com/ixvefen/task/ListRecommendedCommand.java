/*
 * Sets up the "account/friends/" request and parses its reply with ListFriendsParser into
 * FriendsData. The userData argument is not read here.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.parser.ListFriendsParser;

public class ListRecommendedCommand extends CannonballRestCommand<FriendsData> {

	public ListRecommendedCommand(Context context, CannonballUserData userData) {
		super("account/friends/", context);
		parser = new ListFriendsParser();
	}
}
