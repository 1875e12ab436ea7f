package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

/**
 * Stand-in for the Intercom SDK client (a support-chat service that can't be had here): keeps the
 * identified user until reset().
 */
public class Intercom {

	private static final String TAG = "Intercom";
	private static final Intercom client = new Intercom();

	private Registration user;

	public static Intercom client() {
		return client;
	}

	public void registerIdentifiedUser(Registration registration) {
		user = registration;
		Log.d(TAG, "identified " + registration);
	}

	public void reset() {
		user = null;
	}
}
