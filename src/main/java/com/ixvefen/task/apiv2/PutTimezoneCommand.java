package com.ixvefen.task.apiv2;

import android.content.Context;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.parser.apiv2.Parser;

public class PutTimezoneCommand extends PutCannonballRestCommand<Boolean> {

	public PutTimezoneCommand(Context context, String timezone) {
		// The timezone goes into the query as JSON. The parser returns true whenever the call succeeds.
		super("users?user={user}"
						, context);
		params.put("user", "{\"timezone\":\"" + timezone + "\"}");

		this.parser = new Parser<Boolean>() {

			@Override
			public Boolean parse(String data) throws AuthenticationException,
					TransportException {
				return true;
			}
		};
	}

}
