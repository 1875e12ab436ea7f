/*
 * Reads Facebook friends from friends.data in a JSON response and turns each into an onboarding
 * user flagged as coming from Facebook, holding the friend's id, first name and picture URL.
 * Required fields are read with throwing getters, so a single incomplete friend makes the whole
 * call return null instead of a partial list.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.OnboardingUser;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOnboardingParser extends Parser<ArrayList<OnboardingUser>> {

    public FacebookOnboardingParser() {}

    @Override
    public ArrayList<OnboardingUser> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<OnboardingUser> facebookFriends = null;
        try {
            final JSONObject response = new JSONObject(responseString);
            facebookFriends = new ArrayList<OnboardingUser>();
            if (response != null) {
                // A missing "friends" or "data" yields an empty list rather than null.
                JSONObject friends = response.optJSONObject("friends");
                if (friends != null) {
                    JSONArray data = friends.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = (JSONObject) data.get(i);
                            String id = json.getString("id");
                            // The picture URL stays an empty string when picture or picture.data
                            // is absent; once picture.data exists, its "url" is required.
                            String pictureUrl = "";
                            JSONObject picture = json.optJSONObject("picture");
                            if (picture != null) {
                                final JSONObject pictureData = picture.optJSONObject("data");
                                if (pictureData != null) {
                                    pictureUrl = pictureData.getString("url");
                                }
                            }
                            OnboardingUser user = new OnboardingUser();
                            user.setId(id);
                            // Only the first name is stored as the user's name.
                            user.setName(json.getString("first_name"));
                            user.setFacebook(true);
                            user.setImageUrl(pictureUrl);
                            facebookFriends.add(user);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return facebookFriends;
    }
}
