/*
 * Answers Graph calls locally rather than over the network as the Facebook SDK does: only GET me,
 * GET me/friends (cut to the limit parameter) and POST me/feed get JSON, and any other call gives
 * a null object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request (a sign-in service that can't be had here): the
 * paths the app calls (me, me/friends, a me/feed post) are answered on the main thread from the
 * stand-in account (TestAccount).
 */
public class GraphRequest {

	private static final String TAG = "GraphRequest";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final String graphPath;
	private final HttpMethod method;
	private final Callback callback;
	private Bundle parameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.parameters = parameters;
		this.method = method;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	/**
	 * The graphObject is dropped here, where the SDK posts its fields with the request.
	 */
	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
		return new GraphRequest(accessToken, graphPath, null, HttpMethod.POST, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(new GraphResponse(answer()));
				}
			}
		});
	}

	private JSONObject answer() {
		try {
			if (method == HttpMethod.GET && graphPath.equals("me")) {
				return new JSONObject().put("id", TestAccount.id()).put("name", TestAccount.name())
						.put("email", TestAccount.email());
			}
			if (method == HttpMethod.GET && graphPath.equals("me/friends")) {
				JSONArray friends = new JSONArray(TestAccount.friends());
				int limit = parameters != null ? parameters.getInt("limit", friends.length()) : friends.length();
				JSONArray page = new JSONArray();
				for (int i = 0; i < friends.length() && i < limit; i++) {
					page.put(friends.get(i));
				}
				return new JSONObject().put("data", page);
			}
			if (method == HttpMethod.POST && graphPath.equals("me/feed")) {
				return new JSONObject().put("id", TestAccount.id() + "_" + System.currentTimeMillis());
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad stand-in account setting", e);
		}
		Log.w(TAG, "no stand-in answer for " + method + " " + graphPath);
		return null;
	}
}
