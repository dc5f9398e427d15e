/*
 * Stand-in for Google Play services analytics (GoogleAnalytics): no analytics service is reached
 * here; its trackers write their hits to the log, so there is nothing left to dispatch.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	/** configResId is the tracker's configuration (R.xml.app_tracker). */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void dispatchLocalHits() {
	}
}
