/*
 * Stand-in for the Facebook SDK (ShareContent): what a share carries, here its link.
 */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

	private final Uri contentUrl;

	protected ShareContent(Uri contentUrl) {
		this.contentUrl = contentUrl;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}
}
