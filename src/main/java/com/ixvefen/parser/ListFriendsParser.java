/*
 * Parses a friends response into FriendsData with one list per medium type. After the status
 * check, the "friends" object is read four times, once per FriendUserData.MediumType, looking up
 * the key given by the enum's toString() and passing each element to
 * InvitedUserDataParser.parseFriendData. Any JSONException, even from one bad element, becomes
 * TransportException and no partial result is returned.
 */
package com.ixvefen.parser;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFriendsParser extends Parser<FriendsData> {

    private InvitedUserDataParser invitedUserDataParser;

    @Override
    public FriendsData parse(String userString) throws AuthenticationException, TransportException {

        try {
            JSONObject response = new JSONObject(userString);
            super.checkStatusCode(response);
            JSONObject friends = response.getJSONObject("friends");
            FriendsData result = new FriendsData();
            result.cannonballFriendList = parseUserList(friends, FriendUserData.MediumType.cb);
            result.facebookFriendList = parseUserList(friends, FriendUserData.MediumType.fb);
            result.foursquareFriendList = parseUserList(friends, FriendUserData.MediumType.fs);
            result.twitterFriendList = parseUserList(friends, FriendUserData.MediumType.tw);
            return result;

        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }
    }

    private List<FriendUserData> parseUserList(JSONObject friends, FriendUserData.MediumType mediumType) throws JSONException {

        // A new parser is made on each call; it keeps no state between entries.
        invitedUserDataParser = new InvitedUserDataParser();
        List<FriendUserData> result = new ArrayList<>();

        // A missing key or JSON null gives an empty list, so none of the four lists is null.
        if (friends.has(mediumType.toString()) && !friends.isNull(mediumType.toString())) {
            JSONArray users = friends.getJSONArray(mediumType.toString());

            for (int i = 0; i < users.length(); i++) {

                result.add(invitedUserDataParser.parseFriendData(users.getJSONObject(i), mediumType));
            }
        }

        return result;
    }

}
