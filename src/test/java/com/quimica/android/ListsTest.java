/*
 * Robolectric tests of the people lists that open from the sliding menu of MainActivity: near and
 * new people, who liked me, favorites and matches. Each test seeds users, ratings, favorites and
 * matches in server.db(), signs a user in, then opens a menu entry and drives the grid by taps and
 * by touch drags sent to the window. The drags are used for pull to refresh and paging. Checks
 * read the grid adapter, the card views, the fragments and dialogs found by tag, and the request
 * log. Several tests also cover failed or refused loads, cached copies of the lists, and replies
 * that arrive while the main thread is held back.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.SelectCityActivity;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.landing.WantToKnowFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.Preferences;
import com.squareup.picasso.Picasso;
import com.talrodor.MatchFoundFragment;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import stubserver.Db;

/** The people lists (near and new, who liked me, favorites, matches). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestCase {

	/** Someone on the server, with a profile picture (left half black, right half white). */
	private Db.User person(String name, String sexId, double latitude, double longitude) {
		// The user, its picture and both map entries are added under the lock on server.db(), so
		// code synchronizing on it sees them all or none.
		Db db = server.db();
		synchronized (db) {
			Db.User user = new Db.User();
			user.id = db.nextId();
			user.name = name;
			user.sexId = sexId;
			// Sex id "1" wants "2" and any other wants "1".
			user.wanted = "1".equals(sexId) ? "2" : "1";
			user.birthDate = "1990-01-01";
			user.latitude = latitude;
			user.longitude = longitude;
			user.accountTypeId = 3;
			Db.Picture picture = new Db.Picture();
			picture.id = db.nextId();
			picture.ownerId = user.id;
			picture.isProfile = true;
			picture.status = "5";
			// The 40x40 photo is white with its left 20 columns set to black. The colour edge lets
			// greyNearTheEdge tell a blurred photo from a sharp one.
			Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			int[] black = new int[20 * 40];
			Arrays.fill(black, Color.BLACK);
			bitmap.eraseColor(Color.WHITE);
			// The black array is read with a stride of 20, covering the region x 0 to 19 and y 0
			// to 39.
			bitmap.setPixels(black, 0, 20, 0, 0, 20, 40);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
			picture.jpeg = jpeg.toByteArray();
			db.pictures.put(picture.id, picture);
			user.pictureIds.add(picture.id);
			db.users.put(user.id, user);
			// Drops any image Picasso's memory cache holds for this picture's URL. The list then
			// decodes these bytes rather than an image cached earlier under the same URL.
			Picasso.with(RuntimeEnvironment.getApplication()).invalidate(Db.pictureUrl(picture.id));
			return user;
		}
	}

	/** A like (1) or dislike (2) of from for to, given at that time. */
	private static void rated(Db.User from, Db.User to, int likeType, long at) {
		// Rating time at orders the who-liked-me and matches lists in the tests below, with the
		// later rating shown first.
		Db.Rating rating = new Db.Rating();
		rating.likeType = likeType;
		rating.at = at;
		from.ratings.put(to.id, rating);
	}

	/** Opens the menu's entry (1 near, 2 likes, 3 favorites, 4 matches). */
	private static void open(MainActivity main, int entry) {
		// Entry 0 is also opened in the tests, only to leave a list.
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		main.slidingMenu.showMenu();
		// The menu is shown first, then the item click is sent with the entry as both position and
		// id.
		menu.performItemClick(menu.getChildAt(entry), entry, entry);
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The grid of the list shown (favorites keep theirs to themselves). */
	private static GridView grid(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.search_gridview);
		// When the activity has no view with id search_gridview, the grid is taken from
		// main.gridView.
		return grid != null ? grid : main.gridView;
	}

	private static int count(MainActivity main) {
		// Returns 0 both when no grid is found and when the grid has no adapter yet, so waits can
		// start before the list exists.
		return grid(main) == null || grid(main).getAdapter() == null ? 0 : grid(main).getAdapter().getCount();
	}

	private static String name(MainActivity main, int position) {
		return ((UserProfile) grid(main).getAdapter().getItem(position)).firstName;
	}

	/** The card shown at that position. */
	private static View card(MainActivity main, int position) {
		// Children are numbered from the first visible position, so a card scrolled off screen
		// gives null.
		return grid(main).getChildAt(position - grid(main).getFirstVisiblePosition());
	}

	private static boolean refreshing(MainActivity main) {
		return ((WaveSwipeRefreshLayout) main.findViewById(R.id.main_swipe)).isRefreshing();
	}

	private int requests(String path) {
		return Collections.frequency(server.requested(), path);
	}

	/** A finger on the screen at the middle of the view, moved dy down in steps (none: a tap), held, then lifted. */
	private static void drag(MainActivity main, View view, float dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The finger starts at the centre of the view in window coordinates, because the events go
		// to the decor view and must pass the normal touch dispatch.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View screen = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// A drag moves in 40 steps of dy/40, 10 ms apart. For example, dy 400 moves 10 px every 10
		// ms over 400 ms. A positive dy pulls down to refresh, and a negative one scrolls towards
		// more items.
		int steps = dy == 0 ? 0 : 40;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0));
		}
		// The finger is held for 100 ms after the last step before lifting; for a tap, that is the
		// whole time between down and up.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * steps + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	private static void tap(MainActivity main, View view) {
		drag(main, view, 0);
	}

	private static Fragment dialogScreen(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Whether the view shows that drawable. */
	private static boolean showsDrawable(ImageView view, int drawable) {
		// Drawables loaded from the same resource share one ConstantState, so comparing the states
		// by identity tells which resource the view shows.
		return view.getDrawable().getConstantState() == view.getResources().getDrawable(drawable, null).getConstantState();
	}

	/** The dialog of the wait for likes, if one is showing. */
	private static Dialog waitDialog() {
		// Earlier wait dialogs remain in the shown-dialog list after they close, so only one still
		// showing with btnReloadWallas counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.btnReloadWallas) != null) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void peopleNearArePagedNearestFirstAndRefreshed() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		open(main, 1);
		// nobody at first; the pull to refresh and the pages then show in the grid
		waitFor(() -> server.requested().lastIndexOf("/api/findNewPeople") > 0 && !shown(main.findViewById(R.id.progressBarFavoritesWallas)));
		assertEquals(0, count(main));

		for (int i = 0; i < 22; i++) {
			// Latitudes grow by 0.01 per person, so Luis0 is the nearest and Luis21 the farthest.
			person("Luis" + i, "1", 40.42 + i * 0.01, -3.70);
		}
		// A pull of 400 loads the first page of 20; the upward drag of 3000 then loads the
		// remaining 2.
		drag(main, main.gridView, 400);
		waitFor(() -> count(main) == 20);
		assertEquals("Luis0", name(main, 0));
		assertEquals("Luis19", name(main, 19));
		drag(main, main.gridView, -3000);
		waitFor(() -> count(main) == 22);
		assertEquals("Luis21", name(main, 21));
	}

	@Test
	public void aFirstLoadTheServerFailsLeavesThePullToShowThePeople() throws Exception {
		signedIn("Ana", "2");
		person("Luis", "1", 40.42, -3.70);
		MainActivity main = start();
		// The game's search at start comes first, so the failure set next hits the near list's own
		// load.
		waitFor(() -> server.requested().contains("/api/findNewPeople"));
		server.failNext("/api/findNewPeople");
		open(main, 1);
		waitFor(() -> server.log().contains("error on /api/findNewPeople: java.lang.IllegalStateException: failNext"));
		// After the failed load, a pull must still work and show Luis.
		drag(main, main.gridView, 400);
		waitFor(() -> count(main) == 1);
	}

	@Test
	public void newPeopleComeNewestFirst() throws Exception {
		signedIn("Ana", "2");
		for (int i = 0; i < 22; i++) {
			// registeredAt grows with i while the latitude falls. Nearest first puts Luis0 at the
			// top, and newest first puts Luis21 there.
			person("Luis" + i, "1", 40.42 - i * 0.01, -3.70).registeredAt = i;
		}
		MainActivity main = start();
		open(main, 1);
		waitFor(() -> count(main) == 20);
		assertEquals("Luis0", name(main, 0));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The second tab is the new-people order; its first page also holds 20, with the last two
		// arriving on paging.
		tap(main, tabs.getTabWidget().getChildAt(1));
		waitFor(() -> tabs.getCurrentTab() == 1 && count(main) == 20);
		assertEquals("Luis21", name(main, 0));
		drag(main, main.gridView, -3000);
		waitFor(() -> count(main) == 22);
		assertEquals("Luis0", name(main, 21));
	}

	@Test
	public void withoutPositionNorPermissionTheCityChooserOpens() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		// The position is removed only after start, so it is the near list that must launch the
		// city chooser.
		Preferences.removeString("lat_user", main);
		Preferences.removeString("lng_user", main);
		open(main, 1);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertNotNull(startedActivity(main, SelectCityActivity.class));
	}

	@Test
	public void aPullThatAsksForTheCityLetsTheNextPullLoad() throws Exception {
		signedIn("Ana", "2");
		person("Luis", "1", 40.42, -3.70);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		open(main, 1);
		waitFor(() -> count(main) == 1);
		// Going to entry 0 and back reopens the near list from its kept copy.
		open(main, 0);
		open(main, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Preferences.removeString("lat_user", main);
		Preferences.removeString("lng_user", main);
		drag(main, main.gridView, 400);
		// With no stored position, the pull launches the city chooser instead of loading.
		assertNotNull(startedActivity(main, SelectCityActivity.class));
		// a city is chosen; back on the list (its kept copy), the next pull loads
		putPref("lat_user", "40.4168");
		putPref("lng_user", "-3.7038");
		// The position is back and the activity is paused and resumed, as on return from the
		// chooser. The next pull must then load again and find both Luis and Pedro.
		controller.pause().resume();
		person("Pedro", "1", 40.43, -3.70);
		drag(main, main.gridView, 400);
		waitFor(() -> count(main) == 2);
	}

	@Test
	public void theNearScreenOutlivesARotation() throws Exception {
		signedIn("Ana", "2");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		open(controller.get(), 1);
		shadowOf(Looper.getMainLooper()).idle();
		// After recreating the activity the title must still be shown, so the near screen was
		// restored with it.
		controller.recreate();
		assertTrue(shown(controller.get().titleText));
	}

	@Test
	public void aLikeFromTheListTurnsTheHeartOnAndAMutualOneIsAMatch() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		// Two likes: the first on Luis leaves 1, and the second on Pedro, who liked Ana before,
		// leaves 0 and is a match.
		ana.currentLikes = 2;
		putPref("currentLikes", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.43, -3.70);
		person("Juan", "1", 40.44, -3.70);
		rated(pedro, ana, 1, 1);
		MainActivity main = start();
		open(main, 1);
		waitFor(() -> count(main) == 3);

		ImageView heart = (ImageView) card(main, 0).findViewById(R.id.imgWallaPerson);
		// An empty heart is icono_like_no2; after the like it must change to icono_like_si2.
		assertTrue(showsDrawable(heart, R.drawable.icono_like_no2));
		tap(main, heart);
		waitFor(() -> "1".equals(pref("currentLikes")) && showsDrawable(heart, R.drawable.icono_like_si2));
		assertEquals("1", main.creditsText.getText().toString());
		assertTrue(ana.likes(luis.id));

		tap(main, card(main, 1).findViewById(R.id.imgWallaPerson));
		waitFor(() -> dialogScreen(main, "CapturePhotoDialogFragment.TAG") instanceof MatchFoundFragment);
		// The match screen opens and the server records the chat as a match.
		assertTrue(ana.likes(pedro.id) && server.db().chat(ana.id, pedro.id).isMatch);
		// that was the last like: the wait for more opens, then and at the next heart
		waitFor(() -> waitDialog() != null);
		// btnWait closes the wait dialog, which opens when the last like is spent.
		waitDialog().findViewById(R.id.btnWait).performClick();
		assertNull(waitDialog());
		// The grid is moved up so the third card, Juan, can be tapped; his heart at 0 likes opens
		// the wait again.
		drag(main, main.gridView, -300);
		tap(main, card(main, 2).findViewById(R.id.imgWallaPerson));
		waitFor(() -> waitDialog() != null);
		// The click at 0 likes stores no rating, so only Luis and Pedro are rated.
		assertEquals(2, ana.ratings.size());
	}

	/** The grey of the photo's pixel in the dark half, 3 pixels from the light one (0 sharp). */
	private static int greyNearTheEdge(View card) {
		// The drawable is read as a bitmap, which photoLoaded has checked.
		Bitmap photo = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.search_profile_foto)).getDrawable()).getBitmap();
		// Pixel (16, 20) lies in the black half, three pixels from column 19, its last black
		// column. A blur mixes in the white, giving values above 60, while a sharp photo stays
		// dark, below 30.
		return Color.red(photo.getPixel(16, 20));
	}

	private static boolean photoLoaded(MainActivity main, int position) {
		View card = card(main, position);
		// A card that is not laid out yet, or a photo still loading, counts as not loaded.
		return card != null && ((ImageView) card.findViewById(R.id.search_profile_foto)).getDrawable() instanceof BitmapDrawable;
	}

	@Test
	public void whoLikedMeIsBlurredForAManWhoIsOfferedToDiscoverThem() throws Exception {
		Db.User luis = signedIn("Luis", "1");
		Db.User ana = person("Ana", "2", 40.42, -3.70);
		Db.User eva = person("Eva", "2", 40.42, -3.70);
		Db.User marta = person("Marta", "2", 40.42, -3.70);
		// Three women liked Luis at times 1 to 3. Luis disliked Marta at time 4, so only Eva and
		// Ana remain, with Eva first for the later rating.
		rated(ana, luis, 1, 1);
		rated(eva, luis, 1, 2);
		rated(marta, luis, 1, 3);
		rated(luis, marta, 2, 4);
		MainActivity main = start();
		open(main, 2);
		waitFor(() -> count(main) == 2 && photoLoaded(main, 0));
		assertEquals("Eva", name(main, 0));
		assertEquals("2", ((TextView) main.findViewById(R.id.txtCantPersons)).getText().toString());
		// For a man the photo is blurred and the like-back button imgWalla is hidden.
		assertTrue(greyNearTheEdge(card(main, 0)) > 60);
		assertFalse(shown(card(main, 0).findViewById(R.id.imgWalla)));

		// A tap on a blurred photo offers discovery in WantToKnowFragment; its action button leads
		// to the store.
		tap(main, card(main, 0).findViewById(R.id.search_profile_foto));
		waitFor(() -> dialogScreen(main, "DialogFragmentWantToKnow.TAG") instanceof WantToKnowFragment);
		((WantToKnowFragment) dialogScreen(main, "DialogFragmentWantToKnow.TAG")).actionButton.performClick();
		waitFor(() -> dialogScreen(main, "DialogStore.TAG") instanceof StoreFragment);
		((StoreFragment) dialogScreen(main, "DialogStore.TAG")).dismiss();
		((WantToKnowFragment) dialogScreen(main, "DialogFragmentWantToKnow.TAG")).dismiss();
		waitFor(() -> dialogScreen(main, "DialogStore.TAG") == null);
		// After the first offer, a tap on the next photo goes straight to the store without the
		// offer.
		tap(main, card(main, 1).findViewById(R.id.search_profile_foto));
		waitFor(() -> dialogScreen(main, "DialogStore.TAG") instanceof StoreFragment);
		assertNull(dialogScreen(main, "DialogFragmentWantToKnow.TAG"));
	}

	@Test
	public void aWomanSeesWhoLikedHerLikesBackOrRemovesThem() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.42, -3.70);
		// Luis liked Ana after Pedro did, so Luis comes first.
		rated(luis, ana, 1, 2);
		rated(pedro, ana, 1, 1);
		MainActivity main = start();
		open(main, 2);
		waitFor(() -> count(main) == 2 && photoLoaded(main, 0));
		// For a woman the photo is sharp and there is no explanation section.
		assertTrue(greyNearTheEdge(card(main, 0)) < 30);
		assertFalse(shown(main.findViewById(R.id.containerExplanedSection)));
		tap(main, card(main, 0).findViewById(R.id.search_profile_foto));
		waitFor(() -> dialogScreen(main, "DetailProfileFragment.TAG") instanceof ProfileFragment);
		assertEquals("" + luis.id, ((ProfileFragment) dialogScreen(main, "DetailProfileFragment.TAG")).user.userId);
		((ProfileFragment) dialogScreen(main, "DetailProfileFragment.TAG")).dismiss();

		// A like back from the list is a match; the card is removed and Pedro stays.
		tap(main, card(main, 0).findViewById(R.id.imgWalla));
		waitFor(() -> dialogScreen(main, "CapturePhotoDialogFragment.TAG") instanceof MatchFoundFragment && count(main) == 1);
		assertTrue(server.db().chat(ana.id, luis.id).isMatch);
		assertEquals("Pedro", name(main, 0));

		// imgDelete removes Pedro's like on the server. When the list becomes empty, the
		// empty-list container is shown.
		tap(main, card(main, 0).findViewById(R.id.imgDelete));
		waitFor(() -> shown(main.findViewById(R.id.containerMatchEmpty)));
		assertFalse(pedro.likes(ana.id));
		assertEquals(0, count(main));
	}

	@Test
	public void myFavoritesOpenTheProfileAndFromItTheChat() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.42, -3.70);
		// Pedro is added to the favorites after Luis and is listed first.
		ana.favoriteIds.add(luis.id);
		ana.favoriteIds.add(pedro.id);
		MainActivity main = start();
		open(main, 3);
		waitFor(() -> count(main) == 2);
		assertEquals(main.getString(R.string.favorites), main.titleText.getText().toString());
		assertEquals("Pedro", name(main, 0));
		// The profile is opened from Luis's card. Its chat button is used only after requestState
		// is back to 0.
		tap(main, card(main, 1).findViewById(R.id.search_profile_foto));
		waitFor(() -> dialogScreen(main, "DetailProfileFragment.TAG") instanceof ProfileFragment);
		ProfileFragment profile = (ProfileFragment) dialogScreen(main, "DetailProfileFragment.TAG");
		assertEquals("" + luis.id, profile.user.userId);
		waitFor(() -> profile.requestState == 0);
		profile.chatButton.performClick();
		waitFor(() -> dialogScreen(main, "ChatActivity.TAG") instanceof ChatFragment);
		assertEquals("" + luis.id, ((ChatFragment) dialogScreen(main, "ChatActivity.TAG")).chatUser.userId);
	}

	@Test
	public void myMatchesOpenTheChatAndCanBeUndone() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.42, -3.70);
		// Mutual likes at times 1 to 4 and a match each. Pedro's later ratings put him first.
		rated(luis, ana, 1, 1);
		rated(ana, luis, 1, 2);
		rated(pedro, ana, 1, 3);
		rated(ana, pedro, 1, 4);
		server.db().match(ana.id, luis.id);
		server.db().match(ana.id, pedro.id);
		MainActivity main = start();
		open(main, 4);
		waitFor(() -> count(main) == 2);
		assertEquals(main.getString(R.string.matches), main.titleText.getText().toString());
		assertEquals("Pedro", name(main, 0));
		// The chat button opens the chat with Luis, and its sender name comes from his profile.
		tap(main, card(main, 1).findViewById(R.id.btnChat));
		waitFor(() -> dialogScreen(main, "ChatActivity.TAG") instanceof ChatFragment);
		ChatFragment chat = (ChatFragment) dialogScreen(main, "ChatActivity.TAG");
		assertEquals("" + luis.id, chat.chatUser.userId);
		waitFor(() -> ((TextView) chat.getView().findViewById(R.id.senderName)).getText().toString().startsWith("Luis"));
		chat.dismiss();

		// btnMatch asks for confirmation. Accepting removes Pedro's chat and both likes, leaving
		// only Luis.
		tap(main, card(main, 0).findViewById(R.id.btnMatch));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.accept) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		waitFor(() -> count(main) == 1);
		assertEquals("Luis", name(main, 0));
		assertNull(server.db().chat(ana.id, pedro.id));
		assertFalse(ana.likes(pedro.id) || pedro.likes(ana.id));
	}

	@Test
	public void twoLikesBackInARowTakeOffTheirOwnCards() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.42, -3.70);
		Db.User juan = person("Juan", "1", 40.42, -3.70);
		rated(luis, ana, 1, 1);
		rated(pedro, ana, 1, 2);
		rated(juan, ana, 1, 3);
		MainActivity main = start();
		open(main, 2);
		waitFor(() -> count(main) == 3 && photoLoaded(main, 0));
		// Juan's rating is the latest, so he is first, with Pedro second and Luis last.
		assertEquals("Juan", name(main, 0));
		View sending = card(main, 0).findViewById(R.id.progressBarImgWalla);
		tap(main, card(main, 0).findViewById(R.id.imgWalla));
		// Only single main-looper tasks are run until the card's sending progress shows. Idling
		// the looper fully would also deliver the like's reply before the second tap.
		while (sending.getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// the second like is tapped while the first one's answer waits for the main thread
		while (!ana.likes(juan.id)) {
			// The server thread records the like on its own. The polling and the extra 300 ms let
			// the reply come back, while it still waits for the main thread.
			Thread.sleep(10);
		}
		Thread.sleep(300);
		// The second like is tapped on Pedro's card before the first reply is handled. Both cards
		// must go, leaving Luis as the only one.
		tap(main, card(main, 1).findViewById(R.id.imgWalla));
		waitFor(() -> ana.likes(pedro.id) && count(main) == 1);
		assertEquals("Luis", name(main, 0));
	}

	@Test
	public void aLoadTheServerFailsOrRefusesEndsThePullAndTheNextPullLoads() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.42, -3.70);
		// Each of entries 2 to 4 has one person: Luis liked Ana, Luis is a favorite, and Pedro and
		// Ana like each other.
		rated(luis, ana, 1, 1);
		ana.favoriteIds.add(luis.id);
		server.db().like(pedro.id, ana.id);
		server.db().like(ana.id, pedro.id);
		MainActivity main = start();
		for (int entry = 2; entry <= 4; entry++) {
			open(main, entry);
			waitFor(() -> count(main) == 1);
			// All three lists load through /api/getMyUsers, so each step is checked by that
			// request's count.
			int asked = requests("/api/getMyUsers");
			// A failed load, then one refused for a session token the server does not know, must
			// each end the pull spinner. Only then does the next pull go out.
			server.failNext("/api/getMyUsers");
			drag(main, grid(main), 400);
			waitFor(() -> requests("/api/getMyUsers") == asked + 1 && !refreshing(main));
			putPref("sessionToken", "gone");
			drag(main, grid(main), 400);
			waitFor(() -> requests("/api/getMyUsers") == asked + 2 && !refreshing(main));
			// With the real token restored, the third pull loads the one person again.
			putPref("sessionToken", ana.sessionToken);
			drag(main, grid(main), 400);
			waitFor(() -> requests("/api/getMyUsers") == asked + 3 && !refreshing(main));
			assertEquals("entry " + entry, 1, count(main));
		}
	}

	@Test
	public void anEmptyListShowsTheButtonToPlay() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		for (int entry = 2; entry <= 4; entry++) {
			open(main, entry);
			// Each of the three lists shows the empty-list container when it has no one.
			waitFor(() -> shown(main.findViewById(R.id.containerMatchEmpty)));
		}
		// The play button in that container brings back the game in the main frame.
		tap(main, main.findViewById(R.id.btnPLayWalla));
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof GameFragment);
	}

	@Test
	public void theListsShowTheirCachedCopiesWhoLikedMeRefreshesAtOnce() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = person("Luis", "1", 40.42, -3.70);
		Db.User pedro = person("Pedro", "1", 40.42, -3.70);
		Db.User juan = person("Juan", "1", 40.42, -3.70);
		rated(luis, ana, 1, 1);
		ana.favoriteIds.add(pedro.id);
		server.db().like(juan.id, ana.id);
		server.db().like(ana.id, juan.id);
		MainActivity main = start();
		// Expected counts by menu entry; index 0 is not checked.
		int[] counts = {0, 2, 1, 1, 1};
		for (int entry = 1; entry <= 4; entry++) {
			open(main, entry);
			final int expected = counts[entry];
			waitFor(() -> count(main) == expected);
		}
		open(main, 0);
		// Under the lock on server.db(), every user but Ana is removed together with her favorites
		// and ratings, so the server would now return empty lists.
		synchronized (server.db()) {
			server.db().users.keySet().retainAll(Collections.singleton(ana.id));
			ana.favoriteIds.clear();
			ana.ratings.clear();
		}
		for (int entry = 1; entry <= 4; entry++) {
			open(main, entry);
			if (entry == 2) {
				// who liked me refreshes at once: the server's list (the others keep their copy)
				waitFor(() -> shown(main.findViewById(R.id.containerMatchEmpty)));
				continue;
			}
			// Letting 280 ms of main-looper time pass gives a delayed reload the chance to run.
			// The near, favorites and matches lists must still show their kept counts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(280));
			assertEquals("entry " + entry, counts[entry], count(main));
		}
		// a pull brings the server's empty list, and the copy goes with it
		for (int entry = 3; entry <= 4; entry++) {
			open(main, entry);
			waitFor(() -> count(main) == 1);
			// After a pull the empty server list replaces the copy. Leaving and reopening the
			// entry must show the empty list, not the old copy.
			drag(main, grid(main), 400);
			waitFor(() -> shown(main.findViewById(R.id.containerMatchEmpty)));
			open(main, 0);
			open(main, entry);
			waitFor(() -> shown(main.findViewById(R.id.containerMatchEmpty)));
			assertEquals("entry " + entry, 0, count(main));
		}
	}
}
