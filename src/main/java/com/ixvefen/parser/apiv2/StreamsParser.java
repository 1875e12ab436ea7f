/*
 * Collects the external users from a response's "users" array as FriendUserData, each with a
 * combined first and last name and a photo. Users whose "isExternal" is false or missing are
 * dropped.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.FriendUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsParser extends Parser<ArrayList<FriendUserData>> {

    private static final String TAG = PlansParser.class.getSimpleName();

    @Override
    public ArrayList<FriendUserData> parse(String responseString) throws AuthenticationException, TransportException {
        // Result

        ArrayList<FriendUserData> streams = new ArrayList<FriendUserData>();

        // A null body skips parsing and returns the empty list.
        if (responseString != null) {
            JSONObject responseJSON;

            try {
                responseJSON = new JSONObject(responseString);
                JSONArray users = responseJSON.optJSONArray("users");

                for (int i = 0; users != null && i < users.length(); i++) {
                    FriendUserData stream = new FriendUserData();
                    // getJSONObject throws on a non-object element, which ends the loop; users
                    // added before it stay in the list.
                    JSONObject streamResponse = users.getJSONObject(i);

                    if (streamResponse.optBoolean("isExternal")) {
                        stream.setUuid(streamResponse.optString("uuid"));
                        // optString gives empty text for a missing key, so a first name "First"
                        // with no last name becomes "First " with a trailing space.
                        stream.setName(streamResponse.optString("firstname") + " " + streamResponse.optString("lastname"));
                        stream.setPhoto(streamResponse.optString("photo"));

                        streams.add(stream);

                    }
                }

            } catch (JSONException e) {
                LogUtil.log(TAG, "Error while parse ", e);
            }
        }

        // Return
        return streams;
    }

}
