/*
 * Fetches the current friend requests (the "requests" group) and parses them into a FriendsData
 * with GetFriendRequestsParser; execute passes the receiver to the inherited request and returns
 * what it gives back.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.FriendsData;
import com.ixvefen.parser.apiv2.GetFriendRequestsParser;

public class GetFriendRequestsCommand extends GetCannonballRestCommand<FriendsData> {
    public static final int NUMBER_OF_FRIENDS_FOR_REQUEST = 200;


    public GetFriendRequestsCommand(Context context ) {
        super( "friends/index/v/16/groups/[\"requests\"]", context );
        parser = new GetFriendRequestsParser();
    }
    
    @Override
    public FriendsData execute( ResultReceiver receiver ) {
    	FriendsData result = new FriendsData();
        result = super.execute( receiver );
        
        return result;
    }
    
    
}
