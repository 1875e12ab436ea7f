/*
 * Builds pending friend requests from the "users" array of a response, making each user a
 * Cannonball, non-external friend with uuid, photo and full name. Every field is read with
 * throwing getters, so an incomplete user or malformed text becomes a TransportException instead
 * of a partial result.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFriendRequestsParser extends Parser<FriendsData> {

    public GetFriendRequestsParser() {
    }

    @Override
    public FriendsData parse(String responseString) throws AuthenticationException, TransportException {

        final FriendsData result;

        try {

            final JSONObject response = new JSONObject(responseString);
            result = new FriendsData();

            response.optJSONArray("requests");

            JSONArray users = response.optJSONArray("users");

            // Without "users" the FriendsData is returned with nothing added.
            if (users != null) {

                for (int i = 0; i < users.length(); i++) {

                    JSONObject user = users.getJSONObject(i);

                    FriendUserData invite = new FriendUserData();

                    invite.setUuid(user.getString("uuid"));
                    invite.setIsCannonball(true);
                    invite.setPhoto(user.getString("photo"));
                    // The full name joins first and last name with one space, so "Ana" and "Lee"
                    // give "Ana Lee".
                    invite.setName(user.getString("firstname") + " " + user.getString("lastname"));
                    invite.setIsExternal(false);

                    result.requestsList.add(invite);
                }
            }

        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }

        return result;
    }
}
