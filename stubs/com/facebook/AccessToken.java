package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (a sign-in service that can't be had here): the
 * token and user id of the signed-in stand-in account; the current one is null when logged out.
 */
public class AccessToken {

	private static AccessToken current;

	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
