package com.androidquery.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

/**
 * Stand-in for android-query's Twitter account handle (a sign-in service that can't be had here):
 * authenticate() signs in as a stand-in account whose OAuth token and secret are the System
 * properties twitter.token and twitter.secret (plain defaults otherwise), and reports them to
 * authenticated(secret, token) on the main thread, as the real sign-in screen would.
 */
public class TwitterHandle extends AccountHandle {

	private final Activity activity;
	private String token;
	private String secret;

	public TwitterHandle(Activity activity, String consumerKey, String consumerSecret) {
		this.activity = activity;
	}

	public void authenticate(boolean refreshToken) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				token = System.getProperty("twitter.token", "stand-in-twitter-token");
				secret = System.getProperty("twitter.secret", "stand-in-twitter-secret");
				authenticated(secret, token);
				success(activity);
			}
		});
	}

	protected void authenticated(String secret, String token) {
	}

	@Override
	public boolean authenticated() {
		return token != null;
	}

	@Override
	protected void auth() {
		authenticate(false);
	}

	/** The stand-in's token does not expire. */
	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public void unauth() {
		token = null;
		secret = null;
	}
}
