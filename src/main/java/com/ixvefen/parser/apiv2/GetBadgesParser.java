/*
 * Reads awarded badges from a "badges" array, taking id, name, picture and the award date from
 * awarded.date for each one. All these fields are mandatory: a missing field, or a date not in
 * "yyyy-MM-dd HH:mm:ss" form, discards the whole list and returns null. A response without
 * "badges" gives an empty list.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.Badge;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBadgesParser extends Parser<ArrayList<Badge>> {

    @Override
    public ArrayList<Badge> parse(String responseString) throws AuthenticationException, TransportException {
        ArrayList<Badge> result = null;
        try {
            result = new ArrayList<>();
            JSONObject response = new JSONObject(responseString);
            JSONArray badges = response.optJSONArray("badges");
            for (int i = 0; badges != null && i < badges.length(); i++) {
                JSONObject badgeJson = badges.getJSONObject(i);
                int id = badgeJson.getInt("id");
                String name = badgeJson.getString("name");
                String picture = badgeJson.getString("picture");
                JSONObject awarded = badgeJson.getJSONObject("awarded");
                String date = awarded.getString("date");

                Badge badge = new Badge();
                // The numeric id is stored as text, so 42 becomes "42".
                badge.setId(String.format("%d", id));
                badge.setName(name);
                badge.setImage(picture);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsed in the default time zone; SimpleDateFormat.parse ignores any text left
                // after the seconds.
                Date dateD = format.parse(date);
                badge.setDate(dateD);
                result.add(badge);
            }
        } catch (JSONException | ParseException e) {
            result = null;
        }
        return result;
    }

}
