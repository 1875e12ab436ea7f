package com.ixvefen.parser;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the updated user from a successful response.
 */
public class AccountUpdateParser extends Parser<CannonballUserData> {
	private static final String TAG = AccountUpdateParser.class.getSimpleName();

	@Override
	public CannonballUserData parse(String responseString) throws AuthenticationException, TransportException {
		// the response carries account tokens, so only its size is logged
		LogUtil.log(TAG, ">>>> AddMessageParser responseString length: " + (responseString == null ? 0 : responseString.length()));

		try {
			JSONObject response = new JSONObject(responseString);
			super.checkStatusCode(response);

			// Unlike optJSONObject, this throws when "account" is absent, so no null is
			// passed on.
			JSONObject account = response.getJSONObject("account");

			return new CannonballUserDataParser().parse(account);
		} catch (JSONException e) {
			throw new TransportException("AccountUpdateParser exception", e);
		}
	}
}
