package com.facebook;

/**
 * Stand-in for the Facebook SDK's error type (a sign-in service that can't be had here).
 */
public class FacebookException extends RuntimeException {
}
