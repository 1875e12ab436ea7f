/*
 * Builds a CannonballUserData from JSON, either from a full response string whose "user" object is
 * read, or from an already extracted user JSONObject through the static parse, which UsersParser
 * also reuses for each array element. Invalid JSON or a missing "user" object yields an empty user
 * instead of an exception, with JSON errors logged.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.DateUtil;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends Parser<CannonballUserData> {
	private static final String TAG = UserParser.class.getSimpleName();

	public UserParser() {
	}

	@Override
	public CannonballUserData parse(String responseString)
			throws AuthenticationException, TransportException {
		CannonballUserData result;
		try {
			JSONObject response = new JSONObject(responseString);
			JSONObject user = response.optJSONObject("user");
			// A missing "user" key is not an error; the caller gets a fresh CannonballUserData
			// with nothing set.
			result = user != null ? parse(user) : new CannonballUserData();
		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parse ", e);
			result = new CannonballUserData();
		}
		return result;
	}

	/**
	 * Copies each known key into the result with optString and optBoolean, so absent keys become
	 * default values rather than errors; user itself must not be null, because its methods are
	 * called directly.
	 */
	public static CannonballUserData parse(JSONObject user) {
		CannonballUserData result = new CannonballUserData();
		String uuid = user.optString("uuid");
		String fbid = user.optString("fbid");
		String fbtoken = user.optString("fbtoken");
		String fsid = user.optString("fsid");
		String fstoken = user.optString("fstoken");
		String twname = user.optString("twname");
		String twid = user.optString("twid");
		String twkey = user.optString("twkey");
		String twtoken = user.optString("twtoken");
		String firstname = user.optString("firstname");
		String lastname = user.optString("lastname");
		String email = user.optString("email");
		String mobilenum = user.optString("mobilenum");
		String photo = user.optString("photo");
		boolean external = user.optBoolean("isExternal");
		result.setUuid(uuid);
		result.setFbid(fbid);
		result.setFbtoken(fbtoken);
		result.setFsid(fsid);
		result.setFstoken(fstoken);
		result.setTwname(twname);
		result.setTwid(twid);
		result.setTwkey(twkey);
		result.setTwtoken(twtoken);
		result.setFirstName(firstname);
		result.setLastName(lastname);
		result.setEmail(email);
		result.setMobilenum(mobilenum);
		result.setPhoto(photo);
		result.setIsExternal(external);
		// The default avatar is not read from the JSON; it comes from DateUtil.getRandomAvatar on
		// each call.
		result.setDefaultAvatar(DateUtil.getRandomAvatar());
		return result;
	}

}
