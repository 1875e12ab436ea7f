package com.ixvefen.data;

import java.io.Serializable;

/**
 * Foursquare sign-in data read by LoginViaFoursquareCommand. Nothing in the app fills it.
 */
public class FoursquareUserData extends CacheObject implements Serializable {

	private String email;
	private String oAuthToken;

	public String getEmail() {
		return email;
	}
	public String getoAuthToken() {
		return oAuthToken;
	}
}
