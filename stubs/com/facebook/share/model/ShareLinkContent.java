/*
 * Stand-in for the Facebook SDK (ShareLinkContent): a link with its title, description and
 * picture, made with its Builder. No post is made here, so nothing reads them back.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

	public static final class Builder {

		public Builder setContentUrl(Uri contentUrl) {
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent();
		}
	}
}
