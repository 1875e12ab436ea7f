package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mixpanel analytics client (an analytics service that can't be had here):
 * one client per token; tracked events are queued and flush() writes them to the log.
 */
public class MixpanelAPI {

	private static final String TAG = "MixpanelAPI";
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final List<String> queue = new ArrayList<String>();

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI();
			instances.put(token, instance);
		}
		return instance;
	}

	public synchronized void track(String eventName, JSONObject properties) {
		queue.add(eventName + " " + properties);
	}

	public synchronized void flush() {
		for (String event : queue) {
			Log.d(TAG, "event " + event);
		}
		queue.clear();
	}
}
