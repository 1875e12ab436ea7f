/*
 * Checks the status of an invite-user response and yields no value; failure shows only as
 * AuthenticationException or TransportException.
 */
package com.ixvefen.parser;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInviteuserParser extends Parser<String> {
	private static final String TAG = AccountInviteuserParser.class.getSimpleName();

	@Override
	public String parse(String responseString) throws AuthenticationException, TransportException {
		LogUtil.log(TAG, ">>>> AccountInviteuserParser responseString: " + responseString);

		try {
			JSONObject response = new JSONObject(responseString);
			super.checkStatusCode(response);

			// Success is known from reaching this line, not from the returned value.
			return null;

		} catch (JSONException e) {
			throw new TransportException("AccountInviteuserParser exception", e);
		}
	}
}
