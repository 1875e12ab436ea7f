/*
 * Parses the current user's friends response into one FriendsData: uuid lists for friends, pending
 * requests and invites, Facebook and Twitter friend lists, and paging counters. The three uuid
 * arrays follow one pattern, wrapping each uuid as a cannonball FriendUserData in its own list. If
 * an "award" object is present, its name and picture are written to the "default"
 * SharedPreferences rather than into the result. Every JSONException, including one from a
 * malformed award, becomes a TransportException with the cause attached.
 */
package com.ixvefen.parser.apiv2;

import android.content.SharedPreferences;

import com.ixvefen.App;
import com.ixvefen.data.Badge;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserFriendsParser extends Parser<FriendsData>
{
    @Override
    public FriendsData parse(String responseString) throws AuthenticationException, TransportException
    {
        try {
            JSONObject response = new JSONObject(responseString);
            FriendsData result = new FriendsData();
            
            // Cannonball friends
            JSONArray fr = response.optJSONArray("friends");
            if (fr != null)
            {
                // Each of the three arrays gets its own FriendUuidParser, and nothing here checks
                // across lists, so one uuid can land in several of them.
                ArrayList<String> friendsUuids = new FriendUuidParser().parse(fr);
                for (String uuid : friendsUuids)
                {
                    FriendUserData friend = new FriendUserData();
                    friend.setUuid(uuid);
                    friend.setIsCannonball(true);
                    result.cannonballFriendList.add(friend);

                }
            }
            
            // Cannonball requests
            JSONArray req = response.optJSONArray("requests");
            if (req != null)
            {
                ArrayList<String> requestsUuids = new FriendUuidParser().parse(req);
                for (String uuid : requestsUuids)
                {
                    FriendUserData request = new FriendUserData();
                    request.setUuid(uuid);
                    request.setIsCannonball(true);
                    result.requestsList.add(request);
                }
            }

            // Cannonball invites
            JSONArray inv = response.optJSONArray("invites");
            if (inv != null)
            {
                ArrayList<String> invitesUuids = new FriendUuidParser().parse(inv);
                for (String uuid : invitesUuids)
                {
                    FriendUserData invite = new FriendUserData();
                    invite.setUuid(uuid);
                    invite.setIsCannonball(true);
                    result.invitesList.add(invite);
                }
            }
            
            if(response.has("award"))
            {
                // org.json stores a JSON null as JSONObject.NULL, whose equals(null) returns true,
                // so "award": null is skipped here while a real object passes.
                if(!response.opt("award").equals(null))
                {
                    JSONObject award = response.getJSONObject("award");
                    // getString throws when "name" or "picture" is missing, which aborts the whole
                    // parse with a TransportException, not just the award step.
                    String name = award.getString("name");
                    String picture = award.getString("picture");
                    Badge badge = new Badge();
                    badge.setName(name);
                    badge.setImage(picture);
                    // Without an application context the award is not stored, and the parse still
                    // succeeds.
                    if (App.getContext() != null) {
                        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously on the
                        // calling thread, and these keys overwrite any award stored earlier.
                        SharedPreferences.Editor editor = App.getContext().getSharedPreferences("default", 0).edit();
                        editor.putString("awardName", name);
                        editor.putString("awardPicture", picture);
                        editor.commit();
                    }
                }
            }
			
			// Facebook.
			JSONArray fb = response.optJSONArray("facebook");
			// An empty or missing array leaves facebookFriendList as FriendsData initialised it,
			// instead of replacing it with an empty list.
			if ( (fb != null) && (fb.length() > 0) )
			{
			    result.facebookFriendList = new FriendParser().parse(fb,FriendUserData.mediumTypeFromString("fb"));
			}
			
			// Twitter.
            JSONArray tw = response.optJSONArray("twitter");
            // Same rule as the Facebook list: only a non-empty array replaces twitterFriendList.
            if ( (tw != null) && (tw.length() > 0) )
            {
                result.twitterFriendList = new FriendParser().parse(tw,FriendUserData.mediumTypeFromString("tw"));
            }
            
            // Counters default to 0 when absent, because optInt never throws.
            result.friendCount = response.optInt("friendCount");
            result.offset = response.optInt("offset");
            result.length = response.optInt("length");
            
            return result;
        } catch (JSONException e) {
            throw new TransportException("CannonballUserDataParser exception", e);
        }
    }
}
