/*
 * Holds a link's title, description and URL, set through the builder, for share dialogs to read
 * back.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's link share content (a service that can't be had here).
 */
public class ShareLinkContent {

	private final String contentTitle;
	private final String contentDescription;
	private final Uri contentUrl;

	private ShareLinkContent(Builder builder) {
		contentTitle = builder.contentTitle;
		contentDescription = builder.contentDescription;
		contentUrl = builder.contentUrl;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public static class Builder {

		private String contentTitle;
		private String contentDescription;
		private Uri contentUrl;

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
