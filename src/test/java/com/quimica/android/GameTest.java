/*
 * Robolectric tests of the swipe game in MainActivity. Each test puts users and ratings into
 * server.db(), signs a user in with signedIn, then starts the activity and drives the cards
 * through button clicks and raw touch events. Results are read from two places: the UI (the top
 * card, the credit text, dialogs, and fragments found by their tag strings) and the server side
 * (ratings, currentLikes, the requested paths and the log). Asynchronous work is awaited with
 * waitFor on a condition rather than a fixed delay, and server.failNext makes the next request to
 * a path fail. Server state is set up before startGame, which returns once the first
 * /api/findNewPeople request has been seen.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.SelectCityActivity;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.fragments.ProfileFragment2;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.swype.SwipeFlingAdapterView;
import com.android.slidingmenu.util.Preferences;
import com.talrodor.MatchFoundFragment;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import stubserver.Db;

/** The swipe game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTestCase {

	/** Someone on the server with a profile picture, born on that date, at that place. */
	private Db.User person(String name, String sexId, String birthDate, double latitude, double longitude) {
		// The whole insert runs under the lock of the object server.db() returns. Code that also
		// synchronizes on it then never sees the user without its picture or map entries.
		Db db = server.db();
		synchronized (db) {
			Db.User user = new Db.User();
			user.id = db.nextId();
			user.name = name;
			user.sexId = sexId;
			// A person of sex id "1" wants "2" and anyone else wants "1", so each person is
			// offered to the signed-in user of the other sex id.
			user.wanted = "1".equals(sexId) ? "2" : "1";
			user.birthDate = birthDate;
			user.latitude = latitude;
			user.longitude = longitude;
			user.accountTypeId = 3;
			Db.Picture picture = new Db.Picture();
			picture.id = db.nextId();
			picture.ownerId = user.id;
			picture.isProfile = true;
			picture.status = "2";
			// A 40x40 solid colour whose red channel grows with the name length. For example,
			// "Luis" gives red 120 and "Pedro" gives 150, and names of up to eight letters keep
			// red at most 240 within the 0 to 255 range. Different names thus get different image
			// bytes.
			Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(30 * name.length(), 90, 160));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			// Only the JPEG bytes are kept; the Bitmap itself is not stored anywhere.
			picture.jpeg = jpeg.toByteArray();
			db.pictures.put(picture.id, picture);
			user.pictureIds.add(picture.id);
			db.users.put(user.id, user);
			return user;
		}
	}

	/** A like (1) or dislike (2) the user gave before. */
	private static void rated(Db.User from, Db.User to, int likeType) {
		// The rating is keyed by the rated user's id inside the rater's ratings, so it only
		// records the rating and does not touch any chat or match.
		Db.Rating rating = new Db.Rating();
		rating.likeType = likeType;
		from.ratings.put(to.id, rating);
	}

	private MainActivity startGame() throws Exception {
		// setup() takes the activity through create, start and resume, so its first people search
		// is sent from here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cards are not yet known to be shown here; callers wait on topCard themselves.
		waitFor(() -> server.requested().contains("/api/findNewPeople"));
		return main;
	}

	private static SwipeFlingAdapterView cards(MainActivity main) {
		return (SwipeFlingAdapterView) main.findViewById(R.id.frame);
	}

	/** The name and age on the top card, or null without cards. */
	private static String topCard(MainActivity main) {
		// getSelectedView is the top card of the deck, and it is null once the deck is empty,
		// which is how the tests detect that no one is left.
		View card = cards(main).getSelectedView();
		return card == null ? null : ((TextView) card.findViewById(R.id.txtNameUser)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Fragment dialogScreen(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** A finger on the top card, moved dx to the side, then lifted. */
	private static void drag(MainActivity main, float dx) {
		View card = cards(main).getSelectedView();
		// The three events share a down time at the current uptime and are 10 ms apart, dispatched
		// straight to the card at its local point (100, 100).
		long t = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// With dx of 0 no move is sent, so the down and up at the same point make a tap, which
		// opens the profile instead of swiping.
		if (dx != 0) {
			card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
		}
		// A positive dx ends to the right, which the tests treat as a like. A negative dx ends to
		// the left, which they treat as a dislike.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
	}

	@Test
	public void theCardsAreTheWantedPeopleInTheirAgesNearestFirst() throws Exception {
		// Five candidates, of whom only Luis and Pedro fit. Marta has Ana's own sex id, Julio is
		// past the upper age of 40, and Jordi's coordinates lie about 500 km from the others,
		// beyond the radius of 100.
		Db.User ana = signedIn("Ana", "2");
		ana.preferenceUpperAge = 40;
		Db.User luis = person("Luis", "1", "1992-01-01", 40.42, -3.70);
		person("Pedro", "1", "1988-01-01", 40.30, -3.60);
		person("Marta", "2", "1990-01-01", 40.42, -3.70);
		person("Julio", "1", "1960-01-01", 40.42, -3.70);
		person("Jordi", "1", "1990-01-01", 41.38, 2.17);
		ana.preferenceRadius = 100;
		// A second picture for Luis that is not marked as profile and has no image bytes.
		Db.Picture gallery = new Db.Picture();
		gallery.id = server.db().nextId();
		gallery.ownerId = luis.id;
		server.db().pictures.put(gallery.id, gallery);
		luis.pictureIds.add(gallery.id);

		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);
		// Only the two fitting people are in the adapter, with Pedro at position 1 behind Luis.
		assertEquals(2, cards(main).getAdapter().getCount());
		assertEquals("Pedro", ((UserProfile) cards(main).getAdapter().getItem(1)).firstName);
		// The expected age is the whole years from 1992-01-01 to today, so a year not yet
		// completed is not counted.
		assertEquals("Luis, " + java.time.Period.between(java.time.LocalDate.parse("1992-01-01"), java.time.LocalDate.now()).getYears(), topCard(main));
		View card = cards(main).getSelectedView();
		assertEquals("1", text(card, R.id.txtGimgs));
		waitFor(() -> ((ImageView) card.findViewById(R.id.cardImage)).getDrawable() != null);
		// The credits come from the server's currentLikes for Ana, read once the game has loaded.
		assertEquals("10", main.creditsText.getText().toString());
		assertEquals("3", pref("user_status"));
	}

	@Test
	public void noOneLeftSaysSoAndNoPositionOpensTheCityChooser() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = startGame();
		// With no candidates on the server, the search text under the game changes to the
		// not-found string instead of a card being shown.
		waitFor(() -> main.getString(R.string.not_found_persons).equals(text(main.findViewById(R.id.containerFrame), R.id.txtSearchPeople)));

		// Removing the stored position and starting a second activity checks the other start path:
		// without lat_user and lng_user the city chooser is launched.
		Preferences.removeString("lat_user", RuntimeEnvironment.getApplication());
		Preferences.removeString("lng_user", RuntimeEnvironment.getApplication());
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper runs the work the new activity posted, so the start of the
		// chooser is recorded before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(startedActivity(other, SelectCityActivity.class));
	}

	@Test
	public void likeAndDislikeSpendLikesAndAnEmptyDeckLoadsAgain() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", "1992-01-01", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", "1988-01-01", 40.30, -3.60);
		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);

		// A like from the button spends one like, leaving 10 minus 1 = 9, and stores likeType 1
		// for Luis on the server.
		main.findViewById(R.id.likeButton).performClick();
		waitFor(() -> "9".equals(main.creditsText.getText().toString()));
		assertEquals(1, ana.ratings.get(luis.id).likeType);
		assertEquals(9, ana.currentLikes);
		assertTrue(topCard(main).startsWith("Pedro"));

		// A dislike by swipe also spends a like, leaving 8, which is both shown and kept in the
		// currentLikes preference.
		drag(main, -250);
		waitFor(() -> "8".equals(main.creditsText.getText().toString()));
		assertEquals(2, ana.ratings.get(pedro.id).likeType);
		assertEquals("8", pref("currentLikes"));
		// Once the last card is gone, a new search has to be sent after the like. The condition
		// compares the last /api/findNewPeople with the first /api/setUserLike in the request log.
		waitFor(() -> server.requested().lastIndexOf("/api/findNewPeople") > server.requested().indexOf("/api/setUserLike"));
		waitFor(() -> main.getString(R.string.not_found_persons).equals(text(main.findViewById(R.id.containerFrame), R.id.txtSearchPeople)));
		assertNull(topCard(main));
	}

	@Test
	public void aLikeOrAWaitTheServerFailsLeavesTheButtonsUsable() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		// The server and the local preference both start at one like, so the second click in this
		// test is expected to go to /api/getWaitTime.
		ana.currentLikes = 1;
		putPref("currentLikes", "1");
		person("Luis", "1", "1992-01-01", 40.42, -3.70);
		person("Pedro", "1", "1988-01-01", 40.30, -3.60);
		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);
		// failNext makes only the next /api/setUserLike fail. The error must reach the log and the
		// heart must be enabled again, or the button would stay dead.
		server.failNext("/api/setUserLike");
		main.findViewById(R.id.likeButton).performClick();
		waitFor(() -> server.log().contains("error on /api/setUserLike: java.lang.IllegalStateException: failNext") && main.heartIcon.isEnabled());

		waitFor(() -> topCard(main) != null);
		// The next failure is on the wait-time request, and it too must leave the heart usable.
		server.failNext("/api/getWaitTime");
		main.findViewById(R.id.likeButton).performClick();
		waitFor(() -> server.log().contains("error on /api/getWaitTime: java.lang.IllegalStateException: failNext")
				&& main.heartIcon.isEnabled());
	}

	@Test
	public void aMutualLikeIsAMatchThatOpensTheChat() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", "1992-01-01", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", "1988-01-01", 40.30, -3.60);
		// Both people already liked Ana, so each like she gives is mutual and opens the match
		// screen.
		rated(luis, ana, 1);
		rated(pedro, ana, 1);
		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);

		// Swiping right by 250 likes Luis. The match screen is found under the tag string
		// "CapturePhotoDialogFragment.TAG".
		drag(main, 250);
		waitFor(() -> dialogScreen(main, "CapturePhotoDialogFragment.TAG") != null);
		MatchFoundFragment match = (MatchFoundFragment) dialogScreen(main, "CapturePhotoDialogFragment.TAG");
		assertEquals(main.getString(R.string.have_match_with) + " Luis!", match.matchTitle.getText().toString());
		// The play button closes the match screen and goes back to the deck.
		match.playButton.performClick();
		waitFor(() -> dialogScreen(main, "CapturePhotoDialogFragment.TAG") == null);

		// The button like on Pedro is also mutual. Here the chat button is used, which must
		// replace the match screen with the chat tagged "ChatActivity.TAG".
		main.findViewById(R.id.likeButton).performClick();
		waitFor(() -> dialogScreen(main, "CapturePhotoDialogFragment.TAG") != null);
		((MatchFoundFragment) dialogScreen(main, "CapturePhotoDialogFragment.TAG")).chatButton.performClick();
		waitFor(() -> dialogScreen(main, "ChatActivity.TAG") != null && dialogScreen(main, "CapturePhotoDialogFragment.TAG") == null);
		ChatFragment chat = (ChatFragment) dialogScreen(main, "ChatActivity.TAG");
		// The chat is with Pedro, and its avatar is the URL of his first picture, the profile
		// picture person added.
		assertEquals("" + pedro.id, chat.chatUser.userId);
		assertEquals(Db.pictureUrl(pedro.pictureIds.get(0)), chat.chatUser.avatar);
		waitFor(() -> text(chat.getView(), R.id.senderName).startsWith("Pedro"));
	}

	@Test
	public void aMatchShownStaysWhenTheScreenTurns() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		rated(person("Luis", "1", "1992-01-01", 40.42, -3.70), ana, 1);
		// The controller is kept so the same activity can be recreated as on a rotation.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> topCard(screen.get()) != null);
		drag(screen.get(), 250);
		waitFor(() -> dialogScreen(screen.get(), "CapturePhotoDialogFragment.TAG") != null);
		// recreate() builds a new activity from the saved state, and the match screen must come
		// back in it with the same title.
		MainActivity turned = screen.recreate().get();
		MatchFoundFragment match = (MatchFoundFragment) dialogScreen(turned, "CapturePhotoDialogFragment.TAG");
		assertEquals(turned.getString(R.string.have_match_with) + " Luis!", match.matchTitle.getText().toString());
	}

	@Test
	public void outOfLikesWaitsForThemOrGoesToTheStore() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		ana.currentLikes = 1;
		putPref("currentLikes", "1");
		// A wait of 4000 ms is under ten seconds, so the countdown text starts with "00:00:0".
		server.db().likesWaitMillis = 4000;
		person("Luis", "1", "1992-01-01", 40.42, -3.70);
		person("Pedro", "1", "1988-01-01", 40.30, -3.60);
		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);

		main.findViewById(R.id.likeButton).performClick();
		// Spending the last like opens the wait dialog, recognised by its btnReloadWallas view.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnReloadWallas) != null);
		Dialog wait = ShadowDialog.getLatestDialog();
		// The like went through before the wait: the credit text and the server both read 0.
		assertTrue(text(wait.getWindow().getDecorView(), R.id.txtDate).startsWith("00:00:0"));
		assertEquals("0", main.creditsText.getText().toString());
		assertEquals(0, ana.currentLikes);
		// btnReloadWallas leads to the store, which is dismissed to go on.
		wait.findViewById(R.id.btnReloadWallas).performClick();
		waitFor(() -> dialogScreen(main, "DialogStore.TAG") instanceof StoreFragment);
		((StoreFragment) dialogScreen(main, "DialogStore.TAG")).dismiss();

		// at 0 likes the next card stays and the wait counts down, then the likes come back
		main.findViewById(R.id.likeButton).performClick();
		// At 0 likes a click opens a new wait dialog and does not remove the card, so Pedro stays
		// on top.
		waitFor(() -> ShadowDialog.getLatestDialog() != wait && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(topCard(main).startsWith("Pedro"));
		// When the 4000 ms wait ends, the likes return to 10 and the dialog closes by itself.
		waitFor(() -> "10".equals(main.creditsText.getText().toString()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(10, ana.currentLikes);
		// Only the like given before the wait is stored; the click at 0 likes stored nothing.
		assertEquals(1, ana.ratings.size());
	}

	@Test
	public void theFacebookShareGivesItsLikesOnce() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		MainActivity main = startGame();
		// The first share call raises the credit text to 30 and sets the share_facebook preference
		// to "Y".
		main.setCredits("", "2");
		waitFor(() -> "30".equals(main.creditsText.getText().toString()));
		assertEquals("Y", pref("share_facebook"));
		// A second share is expected to ask the server for the current likes again without adding
		// any.
		main.setCredits("", "2");
		waitFor(() -> server.requested().stream().filter("/api/getCurrentLikes"::equals).count() == 2);
		// Letting 300 ms pass on the main looper gives any late update a chance to run before the
		// count of 30 is checked.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertEquals("30", main.creditsText.getText().toString());
		assertEquals(30, ana.currentLikes);
	}

	@Test
	public void aUserWithoutPhotoWhoLikesIsSentToTheOwnProfile() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		// With this account type, the first like leads to a dialog instead of a like request.
		ana.accountTypeId = 1;
		person("Luis", "1", "1992-01-01", 40.42, -3.70);
		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);

		main.findViewById(R.id.likeButton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.first_like_without_picture), text(dialog.getWindow().getDecorView(), R.id.text));
		// Accepting the dialog puts ProfileFragment2 in the main frame.
		dialog.findViewById(R.id.accept).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment2);
		// No rating is stored and /api/setUserLike is never requested, so the like was not sent.
		assertTrue(ana.ratings.isEmpty());
		assertFalse(server.requested().contains("/api/setUserLike"));
	}

	@Test
	public void aTapOnTheCardOpensThatPersonsProfile() throws Exception {
		signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", "1992-01-01", 40.42, -3.70);
		MainActivity main = startGame();
		waitFor(() -> topCard(main) != null);

		// A drag of 0 is a tap, which opens the person's profile instead of rating them.
		drag(main, 0);
		waitFor(() -> dialogScreen(main, "DetailProfileFragment.TAG") != null);
		ProfileFragment profile = (ProfileFragment) dialogScreen(main, "DetailProfileFragment.TAG");
		assertEquals("" + luis.id, profile.user.userId);
		// The profile is ready once /api/getProfile has been requested, the photo progress is
		// hidden and requestState is back to 0. Only then is the chat button clicked.
		waitFor(() -> server.requested().contains("/api/getProfile") && !shown(profile.photoProgress) && profile.requestState == 0);
		profile.chatButton.performClick();
		waitFor(() -> dialogScreen(main, "ChatActivity.TAG") != null && text(dialogScreen(main, "ChatActivity.TAG").getView(), R.id.senderName).startsWith("Luis, "));
	}

	@Test
	public void theFirstTimeTheTutorialComesBeforeTheGame() throws Exception {
		signedIn("Ana", "2");
		// Without the tutorial_game preference, the tutorial is shown and the game is hidden.
		Preferences.removeString("tutorial_game", RuntimeEnvironment.getApplication());
		person("Luis", "1", "1992-01-01", 40.42, -3.70);
		MainActivity main = startGame();
		waitFor(() -> shown(main.findViewById(R.id.containerTutorial)));
		assertFalse(shown(main.findViewById(R.id.containerGame)));

		// Four next-page clicks end the tutorial. That stores "Y" and shows the game with its
		// cards.
		for (int page = 0; page < 4; page++) {
			main.findViewById(R.id.btnNextPage).performClick();
		}
		assertEquals("Y", pref("tutorial_game"));
		assertFalse(shown(main.findViewById(R.id.containerTutorial)));
		assertTrue(shown(main.findViewById(R.id.containerGame)));
		waitFor(() -> topCard(main) != null);
		assertTrue(topCard(main).startsWith("Luis"));
	}

	@Test
	public void aSessionGoneLogsOutToTheLanding() throws Exception {
		signedIn("Ana", "2");
		// A session token the server does not know makes the first request fail with the session
		// error dialog.
		putPref("sessionToken", "gone");
		MainActivity main = startGame();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_session), text(dialog.getWindow().getDecorView(), R.id.text));
		dialog.findViewById(R.id.accept).performClick();
		// Accepting that dialog starts the landing activity RegisterOrSessionActivityActivity.
		assertNotNull(startedActivity(main, RegisterOrSessionActivityActivity.class));
	}

	@Test
	public void aMoveOfMoreThan5KmIsGeocodedAndSearchedFrom() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		person("Jordi", "1", "1990-01-01", 41.40, 2.17);
		// The device reports this GPS position with the provider on and both location permissions
		// granted, so the app can read it at start.
		Location barcelona = new Location(LocationManager.GPS_PROVIDER);
		barcelona.setLatitude(41.3851);
		barcelona.setLongitude(2.1734);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, barcelona);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Jordi is about 1.7 km from the reported position, well inside the radius of 50.
		ana.preferenceRadius = 50;

		MainActivity main = startGame();
		// The new position is geocoded to the city name Barcelona, stored locally and on the
		// server. The search is made from there, so Jordi is the top card.
		waitFor(() -> "Barcelona".equals(pref("city_user")) && topCard(main) != null);
		assertEquals("41.3851", pref("lat_user"));
		assertTrue(topCard(main).startsWith("Jordi"));
		assertEquals("Barcelona", ana.city);
	}
}
