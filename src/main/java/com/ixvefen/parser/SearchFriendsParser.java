/*
 * Parses a contact search response into a list of CannonballUserData. After the status check, each
 * object in the "contacts" array goes through parseContact, which copies only uuid, first and last
 * name and photo. With no contacts the list is empty, not null.
 */
package com.ixvefen.parser;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendsParser extends Parser<ArrayList<CannonballUserData>> {

    @Override
    public ArrayList<CannonballUserData> parse(String responseString) throws AuthenticationException, TransportException {

        try {
            JSONObject response = new JSONObject(responseString);
            super.checkStatusCode(response);

            ArrayList<CannonballUserData> contactList = new ArrayList<>();
            LogUtil.log("response",response.toString());

            if (response.has("contacts") || !response.isNull("contacts")) {
                // optJSONArray gives null when the key is missing or not an array, leaving the
                // list empty.
                JSONArray contactJsonArr = response.optJSONArray("contacts");
                if (contactJsonArr != null) {
                    for (int i = 0; i < contactJsonArr.length(); i++) {
                        // A non-object element throws JSONException, which turns the whole search
                        // into TransportException.
                        JSONObject userJson = contactJsonArr.getJSONObject(i);
                        contactList.add(parseContact(userJson));
                    }
                }
            }

            return contactList;
        } catch (JSONException e) {
            throw new TransportException("PlacesSearchParser exception", e);
        }
    }


    public CannonballUserData parseContact(JSONObject userJson) throws JSONException {
        CannonballUserData user = new CannonballUserData();

        // optString falls back to "" for a missing field, so none of the four values is null.
        user.setUuid(userJson.optString("uuid"));
        user.setFirstName(userJson.optString("firstname", ""));
        user.setLastName(userJson.optString("lastname", ""));
        user.setPhoto(userJson.optString("photo", ""));

        return user;
    }
}
