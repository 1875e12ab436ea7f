/*
 * Requests the recommended users for one tag and parses the response into a list of friend-user
 * records. The base class's request-and-parse flow does all the work.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.parser.apiv2.StreamsParser;

import java.util.ArrayList;

/**
 * Get recommended users in FriendData(cannonball user) format
 */

public class GetRecommendedTagsCommand extends GetCannonballRestCommand<ArrayList<FriendUserData>> {

    public GetRecommendedTagsCommand(Context context, String tag) {
        super("users/index/recommended/all/tags/{tag}", context);
        // The key "tag" matches the {tag} placeholder in the path given to the superclass.
        params.put("tag", tag);
        parser = new StreamsParser();
    }

    @Override
    public ArrayList<FriendUserData> execute(ResultReceiver resultReceiver) {
        return super.execute(resultReceiver);
    }
}
