/*
 * Stand-in for the Facebook SDK (FacebookSdk), a sign-in and sharing service that can't be
 * reached here. Initialising it reads the graph host from the app's string "url_graph", which
 * points at the stub server.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static String graphHost;

	public static synchronized void sdkInitialize(Context context) {
		Context app = context.getApplicationContext();
		int id = app.getResources().getIdentifier("url_graph", "string", app.getPackageName());
		graphHost = id != 0 ? app.getString(id) : null;
	}

	static synchronized String getGraphHost() {
		return graphHost;
	}
}
