/*
 * Drives the app's start under Robolectric: the splash screen pings the stub server, then after
 * three seconds of main-looper time hands over to the landing screen. The landing either goes
 * straight to the main screen, when a stored session is in the preferences, or offers log-in and
 * register buttons. Each test builds its activities fresh, and preferences put before setup decide
 * which path the landing takes.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.GenereActivity;
import com.android.slidingmenu.activities.IntroActivity;
import com.android.slidingmenu.activities.LoginActivity;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.Db;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

	@Test
	public void firstLaunchPingsTheServerThenShowsTheLanding() throws Exception {
		IntroActivity splash = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// The ping completes asynchronously, so the test polls until the "server_ping" preference
		// reads "Y" instead of assuming setup finished it.
		waitFor(() -> "Y".equals(pref("server_ping")));

		// The server's first install record must carry the session hash the app saved, and its
		// first ping must be of type "1".
		Db.Install install = server.db().installs.get(0);
		assertEquals(install.hashSession, pref("hash_session"));
		assertEquals("1", install.pings.get(0).typeId);

		// Advancing the paused main looper by 3000 ms lets the splash's delayed hand-over run;
		// without it no landing is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		RegisterOrSessionActivityActivity landing = startedActivity(splash, RegisterOrSessionActivityActivity.class);
		assertTrue(shown(landing.findViewById(R.id.registeroorsession_session)));
		assertTrue(shown(landing.findViewById(R.id.registeroorsession_register)));
	}

	@Test
	public void landingWithAStoredSessionGoesToTheMainScreen() {
		// Both preferences go in before setup, because the landing reads them while it is created.
		putPref("login_app", "Y");
		putPref("sessionToken", "token");
		RegisterOrSessionActivityActivity landing = Robolectric.buildActivity(RegisterOrSessionActivityActivity.class).setup().get();
		// The landing also finishes itself, so back does not return to it.
		assertNotNull(startedActivity(landing, MainActivity.class));
		assertTrue(landing.isFinishing());
	}

	@Test
	public void landingButtonsOpenLogInAndRegister() {
		RegisterOrSessionActivityActivity landing = Robolectric.buildActivity(RegisterOrSessionActivityActivity.class).setup().get();
		((Button) landing.findViewById(R.id.registeroorsession_session)).performClick();
		startedActivity(landing, LoginActivity.class);

		// A fresh landing is built because the first has already started log-in.
		landing = Robolectric.buildActivity(RegisterOrSessionActivityActivity.class).setup().get();
		((Button) landing.findViewById(R.id.registeroorsession_register)).performClick();
		startedActivity(landing, GenereActivity.class);
	}
}
