/*
 * Sends a device identifier to the server by PUT, together with the Android release string as the
 * OS version. The parser ignores the response body, so every completed request yields true.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.Build;

import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.exceptions.TransportException;
import com.ixvefen.parser.apiv2.Parser;

public class PutRegistrationIdCommand extends
		PutCannonballRestCommand<Boolean> {

	public PutRegistrationIdCommand(Context context, String registrationId) {
		// The placeholder is spelled regisrationId, and the params key below must match it exactly
		// or expansion fails.
		super("devices?identifier={regisrationId}&type=android&osversion={osVersion}",
				context);
		this.params.put("regisrationId", registrationId);
		this.params.put("osVersion", Build.VERSION.RELEASE);

		this.parser = new Parser<Boolean>() {

			@Override
			public Boolean parse(String data) throws AuthenticationException,
					TransportException {
				return true;
			}

		};
	}
}
