/*
 * Sets up the "login/fsrawr/" request with the Foursquare email and OAuth token. The reply is
 * parsed into CannonballUserData.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FoursquareUserData;
import com.ixvefen.parser.CannonballUserDataParser;
import com.google.android.c2dm.C2DMessaging;

public class LoginViaFoursquareCommand extends CannonballRestCommand<CannonballUserData> {

	public LoginViaFoursquareCommand(FoursquareUserData foursquareUserData, Context context) {
		super("login/fsrawr/", context, false);
		parser = new CannonballUserDataParser();

        // The C2DM registration id is read once, when the command is built, and sent as deviceId.
        final String registrationId = C2DMessaging.getRegistrationId(context);
		params.add("email", foursquareUserData.getEmail());
		params.add("fstoken", foursquareUserData.getoAuthToken());
        params.add("deviceId", registrationId);
	}
}
