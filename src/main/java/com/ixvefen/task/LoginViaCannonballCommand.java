/*
 * Sets up the "login/rawr/" request with the given credentials and parses the reply into
 * CannonballUserData.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.CannonballUserDataParser;

public class LoginViaCannonballCommand extends CannonballRestCommand<CannonballUserData> {

	public LoginViaCannonballCommand(String login, String password, Context context) {
		super("login/rawr/", context, false);
		parser = new CannonballUserDataParser();
		// The login is trimmed of surrounding whitespace; the password is sent unchanged.
		params.add("login", login.trim());
		params.add("pass", password);
	}
}
