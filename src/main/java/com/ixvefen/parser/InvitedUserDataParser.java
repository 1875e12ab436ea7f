/*
 * Reads one friend entry into FriendUserData. The string parse always returns null, so callers
 * such as ListFriendsParser use parseFriendData with an object already parsed. The id and name
 * each fall back across other keys, and JSONException is left to the caller.
 */
package com.ixvefen.parser;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedUserDataParser extends Parser<FriendUserData> {

    @Override
    public FriendUserData parse(String responseString) throws AuthenticationException, TransportException {
        return null;
    }

    public FriendUserData parseFriendData(JSONObject friendJson, FriendUserData.MediumType mediumType) throws JSONException {

        FriendUserData invitedData = new FriendUserData();

        // The id comes from "uuid", else "id", else stays empty.
        String uuid = "";
        if (friendJson.has("uuid")) {
            uuid = friendJson.getString("uuid");
        } else if (friendJson.has("id")) {
            uuid = friendJson.getString("id");
        }

        // "name" wins; otherwise first and last name are joined by a space: "A" and "B" give "A
        // B", last name only gives " B", first name only gives "A".
        String name = "";
        if (friendJson.has("name")) {
            name = friendJson.getString("name");
        } else {
            name = friendJson.has("firstname") ? friendJson.getString("firstname") : "";
            name = friendJson.has("lastname") ? String.format("%1$s %2$s", name, friendJson.getString("lastname")) : name;
        }
        // A missing is_cannonball counts as false, and a missing id_cannonball as "".
        boolean isCannonball = friendJson.has("is_cannonball") ? friendJson.getBoolean("is_cannonball") : false;

        String idCannonball = "";
        if (friendJson.has("id_cannonball"))
            idCannonball = friendJson.getString("id_cannonball");

        invitedData.setMediumId(uuid);
        invitedData.setMediumType(mediumType);
        invitedData.setName(name);
        invitedData.setPhoto(friendJson.has("photo") ? friendJson.getString("photo") : "");
        invitedData.setIsCannonball(isCannonball);
        invitedData.setIdCannonball(idCannonball);
        return invitedData;
    }

}
