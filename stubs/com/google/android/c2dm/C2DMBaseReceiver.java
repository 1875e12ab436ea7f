package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for the C2DM receiver base service (a push service that can't be had here): a
 * REGISTRATION intent stores the new id and goes to onRegistered (or onError when it carries an
 * "error"), a RECEIVE intent goes to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	private static final String TAG = "C2DMBaseReceiver";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (C2DMessaging.RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(context, error);
				return;
			}
			String registrationId = intent.getStringExtra(C2DMessaging.KEY_ID);
			C2DMessaging.setRegistrationId(context, registrationId);
			try {
				onRegistered(context, registrationId);
			} catch (IOException e) {
				Log.e(TAG, "onRegistered failed", e);
			}
		}
	}
}
