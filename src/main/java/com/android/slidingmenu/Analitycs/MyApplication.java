package com.android.slidingmenu.Analitycs;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Application subclass that keeps the process-wide instance and sets up the tracker manager once
 * per process in onCreate.
 */
public class MyApplication extends Application{
    private static MyApplication instance;
    public static final String TAG = MyApplication.class.getSimpleName();
    // retrieving current instance

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public void trackScreen(String screenName) {
        Tracker t = getDefaultTracker();

        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Returns the cached APP tracker; throws IllegalStateException if onCreate has not yet
     * initialized TrackerManager.
     */
    public synchronized Tracker getDefaultTracker() {
        return TrackerManager.getInstance().getTracker(TrackerManager.TrackerTarget.APP);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        MultiDex.install(this);

        // getInstance returns null until this runs; initialize throws on a second call, so this
        // must remain the only initialization.
        instance = this;
        // Initializing the analytics tracker manager
        TrackerManager.initialize(this);
        // Accessing the default tracker
        TrackerManager.getInstance().getTracker(TrackerManager.TrackerTarget.APP);
    }
}
