/*
 * Holds the fields of a Facebook sign-in through plain getters and setters: email, Facebook id,
 * first and last name, and the OAuth token. Being Serializable, it can be put into an Intent or
 * Bundle as a single extra.
 */
package com.ixvefen.data;

import java.io.Serializable;

/**
 * What the Facebook sign-in returns: name is the first name.
 */
public class FacebookUserData extends CacheObject implements Serializable {

	private String email;
	private String fbId;
	private String name;
	private String lastName;
	private String oAuthToken;

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFbId() {
		return fbId;
	}
	public void setFbId(String fbId) {
		this.fbId = fbId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getoAuthToken() {
		return oAuthToken;
	}
	public void setoAuthToken(String oAuthToken) {
		this.oAuthToken = oAuthToken;
	}
}
