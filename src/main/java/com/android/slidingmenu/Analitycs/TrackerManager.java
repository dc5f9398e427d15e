/*
 * Lazily builds and caches one Google Analytics tracker per TrackerTarget inside a process-wide
 * singleton. initialize must run exactly once before any getInstance call, or an
 * IllegalStateException is thrown. getTracker then creates the APP tracker from the app_tracker
 * XML on first request and returns that same object afterwards.
 */
package com.android.slidingmenu.Analitycs;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quimica.android.R;

import java.util.HashMap;
import java.util.Map;

public class TrackerManager {
	public enum TrackerTarget {
		APP
	}

	final private Context context;

	final private Map<TrackerTarget, Tracker> trackers = new HashMap<TrackerTarget, Tracker>();

	private TrackerManager(final Context context) {
		// Only the application context is kept, so a shorter-lived context passed in is not
		// retained.
		this.context = context.getApplicationContext();
	}

	private static TrackerManager instance;

	public static synchronized TrackerManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}
		return instance;
	}

	public static synchronized void initialize(final Context context) {
		if (instance != null) {
			throw new IllegalStateException("Extra call to initialize analytics trackers");
		}
		instance = new TrackerManager(context);
	}

	public synchronized Tracker getTracker(TrackerTarget target) {
		if (!trackers.containsKey(target)) {
			switch (target) {

			case APP:
				Tracker appTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
				trackers.put(target, appTracker);
				break;

			default:
				throw new IllegalArgumentException("Unhandled analytics target " + target);
			}
		}
		return trackers.get(target);
	}
}
