/*
 * Holds how a user registered and, for social sign-ups, the network id and OAuth token; it carries
 * no ORMLite annotations.
 */
package com.ixvefen.data;

import java.io.Serializable;

public class SocialNetworkData extends CacheObject implements Serializable {

	/**
	 * Defaults describe a standard registration with empty id and token, which the no-argument
	 * constructor keeps; the other constructor overwrites all three values as given.
	 */
	private RegistrationType registrationType = RegistrationType.STANDARD;
	private String socialId = "";
	private String socialOAuthToken = "";

	public SocialNetworkData() {}

	public SocialNetworkData(RegistrationType registrationType, String socialId, String oauth) {
		this.registrationType = registrationType;
		this.socialId = socialId;
		this.socialOAuthToken = oauth;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public String getSocialOAuthToken() {
		return socialOAuthToken;
	}

	public void setSocialOAuthToken(String socialOAuthToken) {
		this.socialOAuthToken = socialOAuthToken;
	}

	public enum RegistrationType {
		FACEBOOK, FOURSQUARE, STANDARD
	}
}
