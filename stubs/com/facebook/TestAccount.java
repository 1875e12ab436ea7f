package com.facebook;

/**
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): the account its
 * log-in and Graph calls answer with. Each value is the System property "facebook.<key>" when
 * set, else the plain default.
 */
public final class TestAccount {

	private TestAccount() {
	}

	public static String id() {
		return get("id", "100000000000001");
	}

	public static String name() {
		return get("name", "Test User");
	}

	public static String email() {
		return get("email", "test.user@example.com");
	}

	public static String token() {
		return get("token", "stand-in-token");
	}

	/** The friend list as a JSON array of {id, name, picture: {data: {url}}}. */
	public static String friends() {
		return get("friends", "[]");
	}

	private static String get(String key, String def) {
		return System.getProperty("facebook." + key, def);
	}
}
