package com.quimica.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.slidingmenu.Analitycs.TrackerManager;
import com.android.slidingmenu.util.Preferences;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the tests share: the stub server, clean state between tests, and waiting for the app's
 * background requests to come back to the main thread.
 */
public abstract class AppTestCase {

	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
		server.reset();
		AccessToken.setCurrentAccessToken(null);
	}

	/** The application object is made anew for each test, and TrackerManager allows one per process. */
	@After
	public void forgetTrackers() throws Exception {
		Field instance = TrackerManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	protected static String pref(String key) {
		return Preferences.getString(key, RuntimeEnvironment.getApplication());
	}

	protected static void putPref(String key, String value) {
		Preferences.putString(key, value, RuntimeEnvironment.getApplication());
	}

	/** The activity the given one started last, created and resumed. */
	protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	protected static boolean shown(View view) {
		return view != null && view.isShown();
	}
}
