/*
 * Sets up the "login/fbrawr/" request from the Facebook profile's email, id and OAuth token. The
 * reply is parsed into CannonballUserData, as in the other login commands.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FacebookUserData;
import com.ixvefen.parser.CannonballUserDataParser;

public class LoginViaFacebookCommand extends CannonballRestCommand<CannonballUserData> {

	public LoginViaFacebookCommand(FacebookUserData facebookUserData, Context context) {
		super("login/fbrawr/", context, false);
		parser = new CannonballUserDataParser();
		params.add("email", facebookUserData.getEmail());
		params.add("fbid", facebookUserData.getFbId());
		params.add("fbtoken", facebookUserData.getoAuthToken());	
		
	}
}
