package com.facebook;

/**
 * Stand-in for the Facebook SDK's result callback (a sign-in service that can't be had here).
 */
public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
