package com.androidquery.auth;

import android.app.Activity;
import android.net.Uri;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.TestAccount;

/**
 * Stand-in for android-query's Facebook account handle (a sign-in service that can't be had
 * here): signing in gives the stand-in account's token (com.facebook.TestAccount) at once, and
 * the token is added to the handle's requests as access_token.
 */
public class FacebookHandle extends AccountHandle {

	private final Activity activity;
	private String token;

	public FacebookHandle(Activity activity, String appId, String permissions) {
		this.activity = activity;
	}

	/** Single sign-on through the Facebook app is not available; the stand-in signs in directly. */
	public FacebookHandle sso(int requestCode) {
		return this;
	}

	public String getToken() {
		return token;
	}

	@Override
	public boolean authenticated() {
		return token != null;
	}

	@Override
	protected void auth() {
		token = TestAccount.token();
		success(activity);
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
	public String getNetworkUrl(String url) {
		return Uri.parse(url).buildUpon().appendQueryParameter("access_token", token).build().toString();
	}

	@Override
	public void unauth() {
		token = null;
	}
}
