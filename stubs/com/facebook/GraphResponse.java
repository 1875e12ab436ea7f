package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph response (a sign-in service that can't be had here): the
 * JSON answer of a stand-in Graph call, null when the stand-in knows no answer for the path.
 */
public class GraphResponse {

	private final JSONObject json;

	GraphResponse(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJSONObject() {
		return json;
	}
}
