package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's callback manager (a sign-in service that can't be had here):
 * holds the log-in callback and answers it when the log-in result comes back under its request
 * code.
 */
public class CallbackManager {

	public static final int LOGIN_REQUEST_CODE = 64206;

	private FacebookCallback<LoginResult> loginCallback;

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void setLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
			return false;
		}
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (resultCode == Activity.RESULT_OK && token != null) {
			loginCallback.onSuccess(new LoginResult(token));
		} else {
			loginCallback.onCancel();
		}
		return true;
	}
}
