package io.intercom.android.sdk.identity;

/**
 * Stand-in for the Intercom SDK's user registration (a support-chat service that can't be had
 * here): the user id or e-mail the app identifies its user by.
 */
public class Registration {

	private String userId;
	private String email;

	public Registration withUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public Registration withEmail(String email) {
		this.email = email;
		return this;
	}

	@Override
	public String toString() {
		return "userId=" + userId + " email=" + email;
	}
}
