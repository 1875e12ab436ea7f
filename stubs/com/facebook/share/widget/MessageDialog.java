package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's Messenger share dialog (a service that can't be had here):
 * Messenger is never present, so canShow says no; show() hands the link to a plain share intent.
 */
public class MessageDialog {

	public static boolean canShow(Class<ShareLinkContent> contentType) {
		return false;
	}

	public static void show(Activity activity, ShareLinkContent content) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle())
				.putExtra(Intent.EXTRA_TEXT, content.getContentDescription() + " " + content.getContentUrl());
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
