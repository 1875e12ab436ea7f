package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph request method (a sign-in service that can't be had here).
 */
public enum HttpMethod {
	GET, POST
}
