/*
 * Builds CannonballUserData from server JSON in three shapes. parse(String) checks the status of a
 * full response and passes its "usr" object to parse(JSONObject), which other parsers also call
 * directly with an account object. parseInvitedMember reads a smaller member shape with id, name,
 * type and photo.
 */
package com.ixvefen.parser;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import org.json.JSONException;
import org.json.JSONObject;

public class CannonballUserDataParser extends Parser<CannonballUserData> {

    @Override
    public CannonballUserData parse(String userString) throws AuthenticationException, TransportException {

        try {

            JSONObject response = new JSONObject(userString);
            // A status failure propagates from here before "usr" is read.
            super.checkStatusCode(response);
            JSONObject user = response.getJSONObject("usr");
            return parse(user);

        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }
    }

    /**
     * It declares no exceptions, so a JSON failure reaches callers as TransportException, which
     * must therefore be unchecked.
     */
    public CannonballUserData parse(JSONObject user) {
        try {
            // Arguments are positional and must follow the constructor's order. Each is "" when
            // its key is missing or its text is the word "null", so both an absent and a null
            // email give an empty email. A missing mediumType defaults to "cb".
            CannonballUserData userData = new CannonballUserData(
                    user.has("uuid") && !"null".equals(user.getString("uuid")) ? user.getString("uuid") : "",
                    user.has("token") && !"null".equals(user.getString("token")) ? user.getString("token") : "",
                    user.has("firstname") && !"null".equals(user.getString("firstname")) ? user.getString("firstname") : "",
                    user.has("lastname") && !"null".equals(user.getString("lastname")) ? user.getString("lastname") : "",
                    user.has("email") && !"null".equals(user.getString("email")) ? user.getString("email") : "",
                    user.has("mobilenum") && !"null".equals(user.getString("mobilenum")) ? user.getString("mobilenum") : "",
                    user.has("photo") && !"null".equals(user.getString("photo")) ? user.getString("photo") : "",
                    user.has("fbid") && !"null".equals(user.getString("fbid")) ? user.getString("fbid") : "",
                    user.has("fbtoken") && !"null".equals(user.getString("fbtoken")) ? user.getString("fbtoken") : "",
                    user.has("fsid") && !"null".equals(user.getString("fsid")) ? user.getString("fsid") : "",
                    user.has("fstoken") && !"null".equals(user.getString("fstoken")) ? user.getString("fstoken") : "",
                    user.has("twid") && !"null".equals(user.getString("twid")) ? user.getString("twid") : "",
                    user.has("twname") && !"null".equals(user.getString("twname")) ? user.getString("twname") : "",
                    user.has("twtoken") && !"null".equals(user.getString("twtoken")) ? user.getString("twtoken") : "",
                    user.has("timezone") && !"null".equals(user.getString("timezone")) ? user.getString("timezone") : "",
                    user.has("status") && !"null".equals(user.getString("status")) ? user.getString("status") : "",
                    user.has("mediumType") && !"null".equals(user.getString("mediumType")) ? user.getString("mediumType") : "cb");

            return userData;
        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }
    }

    public CannonballUserData parseInvitedMember(JSONObject user) {
        try {
            // Unlike parse(JSONObject), no "null" text is filtered here; only a missing key
            // becomes "".
            CannonballUserData userData = new CannonballUserData(
                    user.has("mediumId") ? user.getString("mediumId") : "",
                    user.has("name") ? user.getString("name") : "",
                    user.has("mediumType") ? user.getString("mediumType") : "");

            userData.setPhoto(user.has("photo") ? user.getString("photo") : "");

            return userData;
        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }
    }
}
