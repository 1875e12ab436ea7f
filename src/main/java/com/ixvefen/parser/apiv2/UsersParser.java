/*
 * Parses the "users" array of a JSON response into a list of CannonballUserData, handing each
 * element to UserParser's static parse. A missing array gives an empty list, and invalid JSON is
 * logged and also gives an empty list.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersParser extends Parser<ArrayList<CannonballUserData>> {
	private static final String TAG = UsersParser.class.getSimpleName();

	@Override
	public ArrayList<CannonballUserData> parse(String responseString)
			throws AuthenticationException, TransportException {
		ArrayList<CannonballUserData> result = new ArrayList<CannonballUserData>();
		try {
			JSONObject response = new JSONObject(responseString);
			JSONArray users = response.optJSONArray("users");
			// The null check is part of the loop condition, so a missing array simply skips the
			// loop.
			for (int i = 0; users != null && i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				result.add(UserParser.parse(user));
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parse ", e);

		}
		return result;
	}

}
