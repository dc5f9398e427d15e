/*
 * Stand-in for Google Play services analytics (Tracker): no analytics service is reached here;
 * each hit sent is written to the log with the current screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", screenName + " " + hit);
	}
}
