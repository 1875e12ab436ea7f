package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.TestAccount;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's log-in manager (a sign-in service that can't be had here): a
 * log-in signs in as the stand-in account (TestAccount) at once. As with the real log-in screen,
 * the result comes back later on the main thread, through the CallbackManager registered by then
 * (the app registers its callback right after starting the log-in).
 */
public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private CallbackManager callbackManager;

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		AccessToken.setCurrentAccessToken(new AccessToken(TestAccount.token(), TestAccount.id()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callbackManager != null) {
					callbackManager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
				}
			}
		});
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.setLoginCallback(callback);
		this.callbackManager = callbackManager;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
