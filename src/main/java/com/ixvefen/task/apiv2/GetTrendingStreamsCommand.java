/*
 * Requests the trending users from a fixed path and parses them into friend-user records.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.parser.apiv2.StreamsParser;

import java.util.ArrayList;

public class GetTrendingStreamsCommand extends GetCannonballRestCommand<ArrayList<FriendUserData>> {

	public GetTrendingStreamsCommand(Context context) {
		// This path has no placeholders, so no params are added.
		super("users/index/trending/all/v/2047", context);
		parser = new StreamsParser();
	}

	@Override
	public ArrayList<FriendUserData> execute(ResultReceiver resultReceiver) {
		return super.execute(resultReceiver);
	}
}
