/*
 * Searches users by a keyword placed in the {keyword} query parameter and returns the matches that
 * UsersParser builds as a list of CannonballUserData.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.apiv2.UsersParser;

import java.util.ArrayList;

public class GetFriendsByKeywordCommand extends GetCannonballRestCommand<ArrayList<CannonballUserData>> {

	public GetFriendsByKeywordCommand(Context context, String keyword) {
		super("users/index/?keyword={keyword}", context);
		parser = new UsersParser();
		params.put("keyword", keyword);
	}

}
