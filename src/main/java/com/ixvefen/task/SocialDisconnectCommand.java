/*
 * Sets up an "account/update/" request that turns off one social link, read with StatusParser.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.StatusParser;

public class SocialDisconnectCommand extends CannonballRestCommand<String> {

	public SocialDisconnectCommand(Context context, CannonballUserData user, String type) {
		super("account/update/", context);
		parser = new StatusParser();
		// type is used as the parameter name itself, and its value is always "false".
		params.add(type, "false");
	}
}
