/*
 * Turns a JSON response string into a UserInvitationData by reading the fields of its "invite"
 * object. A result object is always returned: when "invite" is missing or the string is not valid
 * JSON, the caller gets one with none of the setters applied, and the parse error is only logged,
 * never thrown.
 */
package com.ixvefen.parser.apiv2;

import com.ixvefen.data.UserInvitationData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInviteParser extends Parser<UserInvitationData> {
	private static final String TAG = PlanInviteParser.class.getSimpleName();

	@Override
	public UserInvitationData parse(String responseString)
			throws AuthenticationException, TransportException {
		UserInvitationData result = new UserInvitationData();
		try {
			JSONObject response = new JSONObject(responseString);
			JSONObject invite = response.optJSONObject("invite");
			if (invite != null) {
				String externalContact = invite.optString("externalContact");
				// The opt getters fall back to defaults instead of throwing, so an absent or
				// non-numeric externalType, iid or timestamp is stored as 0.
				Integer externalType = invite.optInt("externalType");
				String externalName = invite.optString("externalName");
				String inviter = invite.optString("inviter");

				int iid = invite.optInt("iid");
				int timeStamp = invite.optInt("timestamp");

				result.setExternalContact(externalContact);
				result.setExternalType(externalType);
				result.setExternalName(externalName);
				result.setInviter(inviter);
				result.setIid(iid);
				result.setTimeStamp(timeStamp);
			}

		} catch (JSONException e) {
			LogUtil.log(TAG, "Error while parsing ", e);

		}
		return result;
	}
}
