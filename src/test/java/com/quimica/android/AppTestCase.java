package com.quimica.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.android.slidingmenu.Analitycs.TrackerManager;
import com.android.slidingmenu.util.Preferences;
import com.android.vending.billing.InAppBillingService;
import com.facebook.AccessToken;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrodor.androidpushnotifications.GcmService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.Db;
import stubserver.StubServer;

/**
 * What the tests share: the stub server, clean state between tests, and waiting for the app's
 * background requests to come back to the main thread.
 */
public abstract class AppTestCase {

	protected StubServer server;
	/** Google Play's billing service: unpaid unless a test's own call sets it paid. */
	protected InAppBillingService billing;

	@Before
	public void startServer() {
		server = StubServer.start();
		server.reset();
		looperStart = SystemClock.uptimeMillis();
		realStart = System.currentTimeMillis();
		AccessToken.setCurrentAccessToken(null);
		bindBilling();
	}

	/**
	 * The host's part (the Play Store on a device): hands the billing service to whoever binds
	 * the billing intent. The start command (AppStart) runs this too.
	 */
	protected void bindBilling() {
		billing = new InAppBillingService(RuntimeEnvironment.getApplication());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
	}

	/** The application object is made anew for each test, and TrackerManager allows one per process. */
	@After
	public void forgetTrackers() throws Exception {
		Field instance = TrackerManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Every request's callback lets the client's thread go once it has answered. */
	@After
	public void requestThreadsEnd() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getName().startsWith("OkHttp")
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals("android.os.Looper")
						&& frame.getMethodName().endsWith("loop")))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("a request's thread is left in its message loop");
			}
			Thread.sleep(20);
		}
	}

	/** The main looper's clock and the real clock when the test began. */
	private static long looperStart, realStart;

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds. The looper's clock
	 * goes on with the real one (never ahead of it), so delayed tasks run as they would on a
	 * device, in step with the stub server's clock.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			long behind = looperStart + (System.currentTimeMillis() - realStart) - SystemClock.uptimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A returning user: on the server with a session and a photo (account type 3), in Madrid, and
	 * signed in on the device with the preferences LoginActivity stores.
	 */
	protected Db.User signedIn(String name, String sexId) {
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.name = name;
		user.email = name.toLowerCase() + "@example.com";
		user.password = "secret1";
		user.sexId = sexId;
		user.wanted = "1".equals(sexId) ? "2" : "1";
		user.birthDate = "1990-05-07";
		user.city = "Madrid";
		user.province = "Madrid";
		user.latitude = 40.4168;
		user.longitude = -3.7038;
		user.accountTypeId = 3;
		user.sessionToken = Db.newToken();
		try {
			// As LoginActivity sends it: the GCM registration id Play services gave this device.
			user.registrationId = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		synchronized (server.db()) {
			server.db().users.put(user.id, user);
		}
		putPref("login_app", "Y");
		putPref("first_register", "N");
		putPref("tutorial_game", "Y");
		putPref("sessionToken", user.sessionToken);
		putPref("my_user_id", "" + user.id);
		putPref("nickname", name);
		putPref("email_address", user.email);
		putPref("genere", sexId);
		putPref("wanted", user.wanted);
		putPref("user_status", "3");
		putPref("currentLikes", "" + user.currentLikes);
		putPref("city_user", user.city);
		putPref("province", user.province);
		putPref("country_user", user.country);
		putPref("lat_user", "" + user.latitude);
		putPref("lng_user", "" + user.longitude);
		return user;
	}

	/** The device's user: signed in, with the profile picture LoginActivity stores. */
	protected Db.User me(String name, String sexId) {
		Db.User me = signedIn(name, sexId);
		putPref("avatar_user", Db.pictureUrl(picture(me, true, false).id));
		return me;
	}

	/**
	 * What Play services does on the device: takes the pushes the server sent to the user's
	 * registration id and hands each to GcmService (a RECEIVE intent with the data as extras),
	 * returning once the service has handled them; their broadcasts reach the receivers as the
	 * main looper runs (waitFor).
	 */
	protected void receivePushes(Db.User user) throws Exception {
		for (Db.Push push : server.db().takePushes(user.registrationId)) {
			Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
			for (java.util.Map.Entry<String, String> field : push.data.entrySet()) {
				receive.putExtra(field.getKey(), field.getValue());
			}
			GcmService service = Robolectric.buildService(GcmService.class, receive).create().startCommand(0, 1).get();
			while (!shadowOf(service).isStoppedBySelf()) {
				Thread.sleep(10);
			}
		}
	}

	/** A picture of the owner on the server: a small JPEG, pending review. */
	protected Db.Picture picture(Db.User owner, boolean isProfile, boolean isPrivate) {
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.rgb(226, 21, 108));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		Db.Picture picture = new Db.Picture();
		picture.id = server.db().nextId();
		picture.ownerId = owner.id;
		picture.jpeg = out.toByteArray();
		picture.isProfile = isProfile;
		picture.isPrivate = isPrivate;
		synchronized (server.db()) {
			server.db().pictures.put(picture.id, picture);
			owner.pictureIds.add(picture.id);
		}
		return picture;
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
