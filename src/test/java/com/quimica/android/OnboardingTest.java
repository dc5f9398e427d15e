/*
 * Robolectric tests that walk a newly registered user from the landing activity through the
 * location permission screen, the city chooser and the profile photo upload, and back to
 * MainActivity. newUser() seeds the stub server and the stored preferences. The tests then click
 * views, feed permission results and activity results by hand, and read the outcome from
 * preferences, server.db() or the next started intent. choosePhoto() runs the whole pick, crop and
 * preview chain for the upload tests, with jpeg() supplying its image. Native graphics mode makes
 * bitmaps really encode and decode, which the crop and the preview need.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.RequestPermisionActivity;
import com.android.slidingmenu.activities.SelectCityActivity;
import com.android.slidingmenu.activities.UploadPhotoProfileActivity;
import com.soundcloud.android.crop.CropImageActivity;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.Db;

/** A new user's first steps, location permission, city and profile photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest extends AppTestCase {

	/**
	 * The permission the location screen is expected to request. It is used both to check the
	 * request and to grant or answer it.
	 */
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

	/** A user just registered: on the server with a session, and signed in on the device. */
	private Db.User newUser() {
		// The user exists in two places. The Db record has a fresh session token, and the device
		// preferences carry the same token with login_app and first_register set to "Y". The first
		// test shows that first_register "Y" is what sends MainActivity into the onboarding.
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.email = "ana@example.com";
		user.name = "Ana";
		user.sessionToken = Db.newToken();
		server.db().users.put(user.id, user);
		putPref("login_app", "Y");
		putPref("sessionToken", user.sessionToken);
		putPref("first_register", "Y");
		return user;
	}

	@Test
	public void aNewUserLandsInTheOnboardingAReturningOneDoesNot() {
		newUser();
		RegisterOrSessionActivityActivity landing = Robolectric.buildActivity(RegisterOrSessionActivityActivity.class).setup().get();
		// The landing screen starts MainActivity. Because first_register is "Y", MainActivity
		// finishes at once and starts the permission screen.
		MainActivity main = startedActivity(landing, MainActivity.class);
		assertTrue(main.isFinishing());
		RequestPermisionActivity permission = startedActivity(main, RequestPermisionActivity.class);
		assertTrue(shown(permission.findViewById(R.id.btn_ok_permision)));

		// Only first_register changes here. With "N", the same signed-in user stays in
		// MainActivity, and anything it starts next must not be the permission screen.
		putPref("first_register", "N");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertTrue(next == null || !next.getComponent().getClassName().equals(RequestPermisionActivity.class.getName()));
	}

	@Test
	public void grantedLocationIsGeocodedThenThePhotoComes() throws Exception {
		newUser();
		// A last known GPS fix is planted before the screen opens, so the granted path has
		// coordinates to store. The city, province and country asserted below are expected from
		// these coordinates.
		Location getafe = new Location(LocationManager.GPS_PROVIDER);
		getafe.setLatitude(40.31);
		getafe.setLongitude(-3.73);
		getafe.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, getafe);

		RequestPermisionActivity permission = Robolectric.buildActivity(RequestPermisionActivity.class).setup().get();
		permission.findViewById(R.id.btn_ok_permision).performClick();
		// The click only records a permission request. The test grants the permission on the
		// application shadow and then calls onRequestPermissionsResult itself, because nothing
		// answers the request on its own.
		assertEquals(FINE, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		permission.onRequestPermissionsResult(123, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
		startedActivity(permission, UploadPhotoProfileActivity.class);

		// The place names arrive after the photo screen has already started. The test waits for
		// province to be stored and only then reads all five preferences.
		waitFor(() -> pref("province") != null);
		assertEquals("40.31", pref("lat_user"));
		assertEquals("-3.73", pref("lng_user"));
		assertEquals("Getafe", pref("city_user"));
		assertEquals("Madrid", pref("province"));
		assertEquals("ES", pref("country_user"));
	}

	@Test
	public void heldLocationWithoutAFixStillOpensThePhoto() throws Exception {
		newUser();
		// Here the permission is already held when the button is clicked, so no result is fed and
		// no fix is planted. The screen still opens the photo upload, and after the main looper
		// runs its queued work the permission screen has finished.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		RequestPermisionActivity permission = Robolectric.buildActivity(RequestPermisionActivity.class).setup().get();
		permission.findViewById(R.id.btn_ok_permision).performClick();
		startedActivity(permission, UploadPhotoProfileActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(permission.isFinishing());
	}

	@Test
	public void deniedLocationOpensTheCityChooser() throws Exception {
		newUser();
		RequestPermisionActivity permission = Robolectric.buildActivity(RequestPermisionActivity.class).setup().get();
		permission.findViewById(R.id.btn_ok_permision).performClick();
		// The denial is fed without granting anything, which sends the flow to the city chooser
		// instead of the photo screen.
		permission.onRequestPermissionsResult(123, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
		SelectCityActivity chooser = startedActivity(permission, SelectCityActivity.class);

		// Typing "bil" must give exactly one match. After the tap, the chooser stores Bilbao's
		// names and latitude and starts the photo screen with TYPE 1, the same extra
		// uploadScreen() uses.
		chooseCity(chooser, "bil", "Bilbao, Bizkaia, España");
		assertEquals("Bilbao", pref("city_user"));
		assertEquals("Bizkaia", pref("province"));
		assertEquals("ES", pref("country_user"));
		assertEquals("43.263", pref("lat_user"));
		assertEquals(1, startedActivity(chooser, UploadPhotoProfileActivity.class).getIntent().getIntExtra("TYPE", 0));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void aCityChosenFromTheGameGoesBackThere() throws Exception {
		newUser();
		// Opened directly, with no permission screen before it, the chooser saves the city,
		// finishes and starts nothing. This returns the user to whatever screen opened it.
		SelectCityActivity chooser = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
		chooseCity(chooser, "hermanas", "Dos Hermanas, Sevilla, España");
		assertEquals("Sevilla", pref("province"));
		assertTrue(chooser.isFinishing());
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}

	/**
	 * Types into the search field and waits for the list to fill. It then requires exactly one row
	 * whose descriptionCity equals description, taps that row by position with no view, and waits
	 * until lat_user is stored as the sign that the choice was saved.
	 */
	private void chooseCity(SelectCityActivity chooser, String typed, String description) throws Exception {
		((EditText) chooser.findViewById(R.id.searchCity)).setText(typed);
		ListView cities = chooser.findViewById(R.id.listCities);
		waitFor(() -> cities.getCount() > 0);
		assertEquals(1, cities.getCount());
		// The row is built through the adapter with no convert view, so its text can be read
		// whether or not the list has laid out children yet.
		assertEquals(description, ((TextView) cities.getAdapter().getView(0, null, cities).findViewById(R.id.descriptionCity)).getText().toString());
		cities.performItemClick(null, 0, 0);
		waitFor(() -> pref("lat_user") != null);
	}

	@Test
	public void aPhotoFromTheGalleryBecomesTheProfilePicture() throws Exception {
		Db.User user = newUser();
		UploadPhotoProfileActivity upload = uploadScreen();
		choosePhoto(upload, false);
		// Rotation runs in the background. Waiting for progressBarRotate to hide keeps the upload
		// tap below from overlapping it.
		upload.findViewById(R.id.rotateImage).performClick();
		waitFor(() -> !shown(upload.findViewById(R.id.progressBarRotate)));

		upload.findViewById(R.id.btnOk).performClick();
		// The upload is asynchronous. peekNextStartedActivity polls without consuming the intent,
		// and the next line takes it.
		waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null);
		Intent next = shadowOf(upload).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("finish_tutorial", 0));

		// On the server, the photo must now be the user's first picture, marked as profile. The
		// user's account type must be 2, mirrored in user_status, and avatar_user must hold the
		// URL Db builds for that picture id.
		Db.Picture picture = server.db().pictures.get(user.pictureIds.get(0));
		assertTrue(picture.isProfile);
		assertEquals(2, user.accountTypeId);
		assertEquals("2", pref("user_status"));
		assertEquals(Db.pictureUrl(picture.id), pref("avatar_user"));

		// Relaunching MainActivity with the intent the upload screen sent must not bounce back
		// into the onboarding, and first_register ends up "N".
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertFalse(main.isFinishing());
		assertEquals("N", pref("first_register"));
	}

	@Test
	public void skippingThePhotoFinishesTheOnboarding() {
		newUser();
		UploadPhotoProfileActivity upload = uploadScreen();
		// Cancel skips the upload. MainActivity is started with finish_tutorial 2, where a real
		// upload gives 1, and the upload screen finishes.
		upload.findViewById(R.id.txtCancel).performClick();
		Intent next = shadowOf(upload).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("finish_tutorial", 0));
		assertTrue(upload.isFinishing());
	}

	@Test
	public void withoutNetworkOrWithAFailedUploadTheScreenStays() throws Exception {
		newUser();
		// The device token matches no server session, so the first upload attempt ends in the
		// try_again dialog and no picture is stored.
		putPref("sessionToken", "unknown");
		UploadPhotoProfileActivity upload = uploadScreen();
		choosePhoto(upload, false);

		upload.findViewById(R.id.btnOk).performClick();
		waitFor(() -> upload.getString(R.string.try_again).equals(modalText()));
		assertTrue(server.db().pictures.isEmpty());

		ConnectivityManager connectivity = (ConnectivityManager) upload.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With every network cleared, the check_internet dialog is asserted without any wait, so
		// it must be showing as soon as the click returns. No activity is started and the screen
		// stays open.
		shadowOf(connectivity).clearAllNetworks();
		upload.findViewById(R.id.btnOk).performClick();
		assertEquals(upload.getString(R.string.check_internet), modalText());
		assertNull(shadowOf(upload).getNextStartedActivity());
		assertFalse(upload.isFinishing());
	}

	private static String modalText() {
		// Text of R.id.text in the latest dialog. It is null when there is no dialog, the dialog
		// has closed, or it has no such view, so callers can poll it until it matches.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text);
		return text == null ? null : text.getText().toString();
	}

	private static UploadPhotoProfileActivity uploadScreen() {
		// External storage is marked mounted before the activity is built, and the screen opens
		// with TYPE 1, the extra the city chooser passes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(UploadPhotoProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UploadPhotoProfileActivity.class).putExtra("TYPE", 1)).setup().get();
	}

	@Test
	public void aPhotoFromTheCameraIsCroppedAndShown() throws Exception {
		newUser();
		// The camera route. choosePhoto does all the checking, so the test passes when the whole
		// chain completes.
		choosePhoto(uploadScreen(), true);
	}

	/**
	 * The camera button asks for the permissions, then the gallery or the camera answers with a
	 * JPEG; the crop screen cuts it square and the preview shows it round, ready to confirm.
	 */
	private static void choosePhoto(UploadPhotoProfileActivity upload, boolean camera) throws Exception {
		// The first click triggers a permission request. The test grants whatever was asked,
		// answers with GRANTED results, and only then can the source dialog be used.
		upload.findViewById(R.id.camera).performClick();
		String[] asked = shadowOf(upload).getLastRequestedPermission().requestedPermissions;
		// Discards the activity the click started, so the next read returns the gallery or camera
		// intent opened from the dialog.
		shadowOf(upload).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		upload.onRequestPermissionsResult(22, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.camara : R.id.galeria).performClick();

		Intent source = shadowOf(upload).getNextStartedActivity();
		byte[] photo = jpeg();
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
			Uri output = source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera intent carries an output URI in EXTRA_OUTPUT. The JPEG is served from
			// that URI through the content resolver shadow, and the result carries no data intent,
			// as a camera app writes to the URI instead of returning an image.
			shadowOf(upload.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo));
			shadowOf(upload).receiveResult(source, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, source.getAction());
			// For the gallery, the JPEG is written to a cache file and returned as the result's
			// data URI.
			File picked = new File(upload.getCacheDir(), "picked.jpg");
			try (FileOutputStream out = new FileOutputStream(picked)) {
				out.write(photo);
			}
			shadowOf(upload).receiveResult(source, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		}

		// The returned photo is handed to the crop library's activity through this intent. Waiting
		// for its loading dialog to close makes sure the image is in place before Done is tapped.
		Intent crop = shadowOf(upload).getNextStartedActivity();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
		waitFor(cropper::isFinishing);
		// Each activity here is built on its own, so the cropper's result code and intent are
		// handed back to the upload screen through receiveResult.
		shadowOf(upload).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		waitFor(() -> shown(upload.findViewById(R.id.btnOk)));
		// Picasso hands its finished loads on in batches, after 200 ms of the device's clock.
		waitFor(() -> {
			// Each poll moves the main looper's clock forward 50 ms, so the 200 ms delay has
			// passed after four polls. A plain idle() would run due tasks without moving the
			// clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The drawable's string form names its class, so this shows Picasso has set the loaded
			// image.
			return String.valueOf(upload.profileImage.getDrawable()).contains("PicassoDrawable");
		});
		assertEquals(upload.getString(R.string.title_confirm_photo), upload.titleText.getText().toString());
		assertTrue(shown(upload.rotateButton));
	}

	/** A real photo: a 400x300 JPEG. */
	private static byte[] jpeg() {
		// The left 200 pixels get a second colour, so the image is not uniform. Being 400 wide and
		// 300 high, it gives the square crop something to cut. It is JPEG-encoded at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(226, 21, 108));
		Paint half = new Paint();
		half.setColor(Color.rgb(85, 38, 72));
		canvas.drawRect(0, 0, 200, 300, half);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
