package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the C2DM client (a push service that can't be had here): register() issues a new
 * registration id and hands it to the app's C2DMReceiver service in a REGISTRATION intent, as the
 * push service would; the id is kept in the "c2dm" preferences until unregister().
 */
public class C2DMessaging {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "c2dm";
	static final String KEY_ID = "registration_id";

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(REGISTRATION).putExtra(KEY_ID, senderId + ":" + UUID.randomUUID());
		startReceiver(context, intent);
	}

	public static void unregister(Context context) {
		setRegistrationId(context, "");
	}

	/** "" when not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ID, registrationId).apply();
	}

	/** Passes a push intent on to the app's own <package>.C2DMReceiver service. */
	static void startReceiver(Context context, Intent intent) {
		String pkg = context.getPackageName();
		context.startService(new Intent(intent).setClassName(pkg, pkg + ".C2DMReceiver"));
	}
}
