/*
 * Maps friend JSON to FriendUserData, either from a single "user" object in response text or from
 * each entry of an array. Both paths apply the same rules: the uuid falls back to the "id" field,
 * prefixed with "fb_" for friends who are not Cannonball users, and those friends also keep the id
 * as their medium id. The medium type comes from the caller, and the single-text entry point fixes
 * it to cb.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendParser extends Parser<FriendUserData> {

    public FriendParser() {
    }

    @Override
    public FriendUserData parse(String responseString) throws AuthenticationException, TransportException {

        return parse(responseString, FriendUserData.MediumType.cb);
    }

    public ArrayList<FriendUserData> parse(JSONArray friends, FriendUserData.MediumType type) {

        ArrayList<FriendUserData> result = new ArrayList<FriendUserData>();

        // Each entry is expected to be a JSON object; one friend is produced per index, in array
        // order.
        for (int i = 0; i < friends.length(); i++) {

            JSONObject json = friends.optJSONObject(i);

            FriendUserData friend = new FriendUserData();

            friend.setUuid(json.optString("uuid"));
            friend.setIsCannonball(json.optBoolean("is_cannonball"));

            if (friend.getIsCannonball()) {

                // A uuid present in the JSON always takes precedence over the id fallback.
                if (friend.getUuid().equals(""))

                    friend.setUuid(json.optString("id"));
            } else {

                // Example: {"is_cannonball":false,"id":"42"} with no uuid gives uuid "fb_42" and
                // medium id "42"; with "is_cannonball":true it would give uuid "42" and no medium
                // id.
                if (friend.getUuid().equals(""))

                    friend.setUuid("fb_" + json.optString("id"));

                friend.setMediumId(json.optString("id"));
            }

            friend.setMediumType(type);
            friend.setName(json.optString("name"));
            friend.setPhoto(json.optString("photo"));
            friend.setIdCannonball(json.optString("id_cannonball"));
            friend.setIsExternal(json.optBoolean("is_external"));

            result.add(friend);
        }

        return result;
    }

    public FriendUserData parse(String responseString, FriendUserData.MediumType type) {

        FriendUserData friend = null;
        try {
            // Reads the nested "user" object; if the text is malformed, friend stays null and that
            // is what the caller receives.
            JSONObject jsonFriend = (JSONObject) new JSONObject(responseString).opt("user");

            friend = new FriendUserData();

            friend.setUuid(jsonFriend.optString("uuid"));
            friend.setIsCannonball(jsonFriend.optBoolean("is_cannonball"));

            if (friend.getIsCannonball()) {

                if (friend.getUuid().equals(""))

                    friend.setUuid(jsonFriend.optString("id"));
            } else {

                if (friend.getUuid().equals(""))

                    friend.setUuid("fb_" + jsonFriend.optString("id"));

                friend.setMediumId(jsonFriend.optString("id"));
            }

            friend.setMediumType(type);
            friend.setName(jsonFriend.optString("name"));
            friend.setPhoto(jsonFriend.optString("photo"));
            friend.setIdCannonball(jsonFriend.optString("id_cannonball"));
            friend.setIsExternal(jsonFriend.optBoolean("is_external"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return friend;
    }

}
