/*
 * Turns a friends-of-a-friend JSON response into a FriendsData holding paging counters and one
 * FriendUserData per uuid in the "friends" array. Each uuid string comes from FriendUuidParser and
 * is wrapped with only its uuid set and the cannonball flag on. Any JSONException, including
 * unparseable input, reaches the caller as a TransportException with the cause attached.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFriendsOfFriendParser extends Parser<FriendsData> 
{
    @Override
    public FriendsData parse(String responseString) throws AuthenticationException, TransportException
    {
        try {
            JSONObject response = new JSONObject(responseString);
            FriendsData result = new FriendsData();
            
            // optInt yields 0 for missing or non-numeric fields, so an absent counter reads as 0
            // rather than failing the parse.
            result.friendCount = response.optInt("friendCount");
            result.offset = response.optInt("offset");
            result.length = response.optInt("length");
            
            // Cannonball friends
            JSONArray fr = response.optJSONArray("friends");
            // A missing or non-array "friends" value leaves cannonballFriendList as FriendsData
            // built it.
            if (fr != null)
            {
                ArrayList<String> friendsUuids = new FriendUuidParser().parse(fr);
                for (String uuid : friendsUuids)
                {
                    FriendUserData friend = new FriendUserData();
                    friend.setUuid(uuid);
                    friend.setIsCannonball(true);
                    result.cannonballFriendList.add(friend);
                }
            }
            
            return result;
        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }
    }
}
