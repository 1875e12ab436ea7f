/*
 * Sends a friend request: the invitee uuid travels in the "uuid" form field, the query in the path
 * is a fixed literal, and the reply is parsed as FriendsData.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.FriendsData;
import com.ixvefen.parser.apiv2.GetUserFriendsParser;

public class PostFriendRequestCommand extends PostCannonballRestCommand<FriendsData>  {

    public PostFriendRequestCommand(Context context, String inviteeUuid) {
        super("friends?uuid=uuid", context);

        params.add("uuid", inviteeUuid);

        parser = new GetUserFriendsParser();
    }
}
