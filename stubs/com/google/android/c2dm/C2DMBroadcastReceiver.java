package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the C2DM broadcast receiver (a push service that can't be had here): passes the
 * RECEIVE and REGISTRATION intents it gets on to the app's C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		C2DMessaging.startReceiver(context, intent);
	}
}
