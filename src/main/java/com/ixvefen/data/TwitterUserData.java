package com.ixvefen.data;

import java.io.Serializable;

/**
 * The OAuth token and secret from the Twitter sign-in.
 */
public class TwitterUserData extends CacheObject implements Serializable {

	private String token;
	private String secret;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getSecret() {
		return secret;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
}
