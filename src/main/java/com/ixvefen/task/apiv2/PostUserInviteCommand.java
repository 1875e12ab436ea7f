/*
 * Builds a POST that invites an outside contact. The external name, contact and type go as one
 * JSON string under the invite parameter, and UserInviteParser reads the reply. A JSONException is
 * only printed, leaving any fields put before it in place.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.data.UserInvitationData;
import com.ixvefen.parser.apiv2.UserInviteParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PostUserInviteCommand extends PostCannonballRestCommand<UserInvitationData> {

	public PostUserInviteCommand(Context context, String externalName,
	String externalContact, int externalType) {
		super("invites?invite=invite", context);

		JSONObject params = new JSONObject();

		try {
			params.put("externalName", externalName);
			params.put("externalContact", externalContact);
			params.put("externalType", externalType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.params.add("invite", params.toString());
		this.parser = new UserInviteParser();

	}

}
