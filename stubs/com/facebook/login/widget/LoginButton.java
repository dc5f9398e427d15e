/*
 * Stand-in for the Facebook SDK (LoginButton): a button that logs in through LoginManager with
 * the read permissions it was given.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Facebook");
		}
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This always logs in, even with a current token, whereas the SDK's button offers
				// logging out then.
				LoginManager.getInstance().logInWithReadPermissions(findActivity(), readPermissions);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		this.readPermissions = permissions;
	}

	private Activity findActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}
}
