package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.parser.apiv2.Parser;

public class PutTimezoneCommand extends PutCannonballRestCommand<Boolean> {

	public PutTimezoneCommand(Context context, String timezone) {
		// The timezone is placed into the path as JSON, and params stays empty. The parser returns
		// true whenever the call succeeds.
		super("users?user={\"timezone\":\"" + timezone + "\"}"
						, context);

		this.parser = new Parser<Boolean>() {

			@Override
			public Boolean parse(String data) throws AuthenticationException,
					TransportException {
				return true;
			}
		};
	}

}
