/*
 * Searches users by keyword, or calls a path passed in whole, and parses the response into
 * friend-user records.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.parser.apiv2.StreamsParser;

import java.util.ArrayList;

/**
 * Get users by keyword (or from a given endpoint) in FriendData(cannonball user) format
 */
public class GetStreamsFromServerCommand  extends GetCannonballRestCommand<ArrayList<FriendUserData>> {


	public GetStreamsFromServerCommand(Context context, String keyword, boolean isEndPoint) {
		super("{keyword}", context);

		// With isEndPoint true the keyword is the entire path, because the path is just
		// "{keyword}". Otherwise methodName is swapped for the user-search path, and the keyword
		// goes into its query.
		if(isEndPoint){
			params.put("keyword", keyword);
		} else {
			methodName = "users/index/?keyword={keyword}";
			params.put("keyword", keyword);
		}


		parser = new StreamsParser();
	}

	@Override
	public ArrayList<FriendUserData> execute(ResultReceiver resultReceiver) {
		return super.execute(resultReceiver);
	}
}
