/*
 * Sets up the "login/signoff/" request, read with LoginSignoffParser. It sends a fixed deviceType
 * of "android" together with the given deviceId.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.LoginSignoffParser;

public class LoginSignoffCommand extends CannonballRestCommand<String> {

	public LoginSignoffCommand(Context context, CannonballUserData userData, String deviceId) {
		super("login/signoff/", context);
		parser = new LoginSignoffParser();
		params.add("deviceType", "android");
		params.add("deviceId", deviceId);
	}
}
