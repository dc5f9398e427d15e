/*
 * Stand-in for the Facebook SDK (ShareDialog): no Facebook app or web dialog exists here. A share
 * is posted for the signed-in account (AccessToken.getCurrentAccessToken) and succeeds; with no
 * account signed in it is cancelled. The registered callback hears it on the main thread.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	private final Activity activity;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/** Links are the only content this dialog shares. */
	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareContent content) {
		final FacebookCallback<Sharer.Result> target = callback;
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (target == null || activity.isFinishing()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token != null) {
					target.onSuccess(new Sharer.Result());
				} else {
					target.onCancel();
				}
			}
		});
	}
}
