/*
 * Robolectric tests of the profile screens against the stub server. They cover another user's
 * ProfileFragment opened as from a game card, one's own ProfileFragment2 opened from the side
 * menu, CameraPhotoCapture with the crop activity for new pictures, ImageViewerDialog, and
 * EditProfileFragment for the traits. Users and pictures go straight into server.db(); other()
 * builds a second user with a profile picture and the TRAITS entries. openProfile and
 * openOwnProfile both wait for a fresh /api/getProfile and for a progress view to hide, so a test
 * can change the Db and open the screen again to load new data. Dialogs, grid cells and pager
 * pages are read directly through shadows and adapters.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.CameraPhotoCapture;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.ProfileFragment2;
import com.soundcloud.android.crop.CropImageActivity;
import com.talrodor.flamer.model.PhotoInfo;
import com.android.slidingmenu.activities.ImageViewerDialog;
import com.android.slidingmenu.fragments.EditProfileFragment;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.model.ReportReasonItem;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Db;

/** Someone's profile, one's own profile and gallery, the image viewer, "about me". */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends AppTestCase {

	/**
	 * Four option/value pairs. The tests read option 1 on txtNumberDulce and dulceBar, option 3 on
	 * atrevidaBar's right pin, and option 4 on txtNumberTraviesa and traviesaBar.
	 */
	private static final String TRAITS = "[{\"option\":\"1\",\"value\":\"7\"},{\"option\":\"2\",\"value\":\"5\"},"
			+ "{\"option\":\"3\",\"value\":\"3\"},{\"option\":\"4\",\"value\":\"10\"}]";

	/** Another user, born in 1990, in Sevilla, with an approved profile picture. */
	private Db.User other(String name) {
		// The birth date of 1 January 1990 lets the shown age be checked against the current year.
		// The user is added to the users map while holding the Db's monitor, and the profile
		// picture's status is set to "5" after it is created.
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.name = name;
		user.sexId = "1";
		user.birthDate = "1990-01-01";
		user.city = "Sevilla";
		user.accountTypeId = 3;
		user.personalStatus = 12;
		user.descriptionOptions = TRAITS;
		synchronized (server.db()) {
			server.db().users.put(user.id, user);
		}
		picture(user, true, false).status = "5";
		return user;
	}

	/** A real JPEG of the user's on the server. */
	/** Opens someone's profile as a game card does, and waits for it to load. */
	private ProfileFragment openProfile(MainActivity main, Db.User user) throws Exception {
		// Only userId and firstName are filled in, so the screen must load the rest through
		// /api/getProfile. The current content must be a GameFragment. The request count is taken
		// after openProfileDetail returns, so the wait only sees a getProfile sent after that
		// call.
		UserProfile card = new UserProfile();
		card.userId = "" + user.id;
		card.firstName = user.name;
		((GameFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container)).openProfileDetail(card, 4);
		final int before = server.requested().size();
		waitFor(() -> server.requested().subList(before, server.requested().size()).contains("/api/getProfile")
				&& !shown(profile(main).photoProgress));
		return profile(main);
	}

	private static ProfileFragment profile(MainActivity main) {
		// The detail screen is looked up by its tag. The lookup returns null once the screen is
		// dismissed, which aProfileThatIsNotThereSaysSoAndCloses waits for.
		return (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("DetailProfileFragment.TAG");
	}

	private static String modalText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text);
		return text == null ? null : text.getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void someonesProfileShowsPicturesStatusAndTraits() throws Exception {
		signedIn("Ana", "2");
		Db.User luis = other("Luis");
		picture(luis, false, false);
		picture(luis, false, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment profile = openProfile(main, luis);

		View root = profile.rootView;
		// The expected age is derived from the current year; in 2030, for example, the name must
		// start with "Luis, 40". A 1 January birthday has always been reached, so no month check
		// is needed.
		assertTrue(text(root, R.id.name_user).startsWith("Luis, " + (java.time.LocalDate.now().getYear() - 1990)));
		assertEquals("Sevilla", text(root, R.id.city));
		assertEquals(main.getString(R.string.skip_preliminaries), text(root, R.id.personalStatus));
		assertEquals("7", text(root, R.id.txtNumberDulce));
		assertEquals("10", text(root, R.id.txtNumberTraviesa));
		assertEquals("3", profile.atrevidaBar.getRightPinValue());
		assertTrue(shown(profile.chatButton));

		ViewPager pager = profile.photoPager;
		// Three pages: the profile picture and the two extra pictures. The loop below expects
		// exactly one of them to be locked.
		assertEquals(3, pager.getAdapter().getCount());
		// Selecting page 1 without animation makes the pager keep pages 0 to 2, one on each side,
		// so all three children exist to inspect.
		pager.setCurrentItem(1, false);
		waitFor(() -> pager.getChildCount() == 3);
		int locked = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (shown(page.findViewById(R.id.containerLock))) {
				locked++;
				// A locked page must only show the private-picture message. The null lookup after
				// the loop confirms that no viewer opened.
				page.findViewById(R.id.user_gallery_detail_viewflow_item_imagen).performClick();
				assertTrue(modalText().startsWith(main.getString(R.string.this_private_picture)));
			}
		}
		assertEquals(1, locked);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG"));
		// The first child opens ImageViewerDialog, which pages over all three pictures.
		pager.getChildAt(0).findViewById(R.id.user_gallery_detail_viewflow_item_imagen).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG") != null);
		ImageViewerDialog viewer = (ImageViewerDialog) main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG");
		assertEquals(3, viewer.viewPager.getAdapter().getCount());
	}

	@Test
	public void aProfileThatIsNotThereSaysSoAndCloses() throws Exception {
		signedIn("Ana", "2");
		Db.User gone = other("Luis");
		// The user is removed after other() registered it, so the card points to an id the server
		// no longer has. The screen must show a message naming the user and close when accept is
		// tapped.
		server.db().users.remove(gone.id);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openProfile(main, gone);
		waitFor(() -> modalText() != null && modalText().contains("Luis"));
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		waitFor(() -> profile(main) == null);
	}

	@Test
	public void theHeartAddsAndRemovesAFavorite() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = other("Luis");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment profile = openProfile(main, luis);

		// Each tap is treated as done once the heart is enabled again. The wait then allows the
		// server's favorite list to be read.
		profile.favoriteButton.performClick();
		waitFor(() -> profile.favoriteButton.isEnabled());
		assertTrue(ana.favoriteIds.contains(luis.id));
		profile.favoriteButton.performClick();
		waitFor(() -> profile.favoriteButton.isEnabled());
		assertFalse(ana.favoriteIds.contains(luis.id));

		// A favorite opened from anywhere shows the heart on, and the tap removes it.
		ana.favoriteIds.add(luis.id);
		// Luis was made a favorite on the server only, so the reopened profile must learn it from
		// its load for a single tap to remove it.
		profile.dismiss();
		ProfileFragment again = openProfile(main, luis);
		again.favoriteButton.performClick();
		waitFor(() -> again.favoriteButton.isEnabled());
		assertFalse(ana.favoriteIds.contains(luis.id));
	}

	@Test
	public void aUserIsReportedOnceForAReasonToReport() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = other("Luis");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment profile = openProfile(main, luis);
		// The same reason is sent twice. The first time the result title is report_receiver, the
		// second time the already-reported text, and the Db still holds one report.
		for (String expected : new String[]{main.getString(R.string.report_receiver), "Ya ha sido reportado."}) {
			profile.reportButton.performClick();
			ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listReport);
			assertEquals(main.getString(R.string.fake_profile), ((ReportReasonItem) reasons.getItemAtPosition(0)).label);
			// The row is built through the adapter to pass as the clicked view. A tap on position
			// 3 is expected to be stored as categoryId 4.
			reasons.performItemClick(reasons.getAdapter().getView(3, null, reasons), 3, 3);
			// btnClose shows up once the result dialog is the latest one, so its title can be
			// read.
			waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnClose) != null);
			assertEquals(expected, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtTitleReport));
			ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
		}
		assertEquals(1, server.db().reports.size());
		assertEquals(ana.id, server.db().reports.get(0).reporterId);
		assertEquals(4, server.db().reports.get(0).categoryId);
	}

	@Test
	public void theChatButtonFollowsTheRequestState() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		Db.User luis = other("Luis");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A chat already sent from Ana to Luis with status 3 makes the chat button show
		// request_rejected and open no chat.
		Db.Chat rejected = new Db.Chat();
		rejected.fromId = ana.id;
		rejected.toId = luis.id;
		rejected.statusId = 3;
		server.db().chats.add(rejected);
		openProfile(main, luis).chatButton.performClick();
		assertEquals(main.getString(R.string.request_rejected), modalText());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG"));

		// After the chat is removed and the profile is loaded again, the button opens ChatFragment
		// for Luis with chatType 4.
		server.db().chats.remove(rejected);
		profile(main).dismiss();
		ProfileFragment profile = openProfile(main, luis);
		profile.chatButton.performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG") != null);
		ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG");
		assertEquals(luis.name, chat.chatUser.firstName);
		assertEquals(4, chat.chatType);
	}

	/** Opens one's own profile from the menu and waits for it to load. */
	private ProfileFragment2 openOwnProfile(MainActivity main) throws Exception {
		// Menu position 6 opens ProfileFragment2, as in MainScreensTest. The request count is
		// taken before the click, so only a getProfile sent for this opening ends the wait.
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		main.slidingMenu.showMenu();
		final int before = server.requested().size();
		menu.performItemClick(menu.getChildAt(6), 6, 6);
		waitFor(() -> server.requested().subList(before, server.requested().size()).contains("/api/getProfile")
				&& !shown(main.findViewById(R.id.progressBarGetProfile)));
		return (ProfileFragment2) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private static GridView grid(ProfileFragment2 own) {
		return own.getView().findViewById(R.id.profile_gallery_gridview);
	}

	@Test
	public void ownProfileShowsThePictureItsReviewTheGalleryAndTheLikes() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		ana.currentLikes = 8;
		Db.Picture photo = picture(ana, true, false);
		picture(ana, false, false);
		picture(ana, false, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment2 own = openOwnProfile(main);
		assertEquals("Pendiente de validar", text(own.getView(), R.id.profile_pic_text));
		assertEquals("8", main.creditsText.getText().toString());
		GridView grid = grid(own);
		assertEquals(3, grid.getCount());
		// Position 0 holds this marker URL instead of a picture, and tapping it opens the photo
		// source dialog, as later tests show.
		assertEquals("BAJAR", ((PhotoInfo) grid.getItemAtPosition(0)).imageUrl);
		// Cells are built through the adapter with no convert view. Position 1 must show the lock
		// icon and position 2 must hide it.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.imgLock).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.imgLock).getVisibility());

		// Approving the photo on the server and opening the profile again turns the caption from
		// the pending text into the profile string, and lets Picasso load the picture.
		server.db().reviewPicture(photo.id, true);
		own = openOwnProfile(main);
		assertEquals(main.getString(R.string.profile), text(own.getView(), R.id.profile_pic_text));
		ImageView image = own.getView().findViewById(R.id.imageprofile);
		waitFor(() -> String.valueOf(image.getDrawable()).contains("PicassoDrawable"));
	}

	/** Answers CameraPhotoCapture's gallery picker with a real JPEG and waits for the preview. */
	private static void pick(CameraPhotoCapture capture, Intent picker) throws Exception {
		// The picker must use ACTION_OPEN_DOCUMENT. The result returns a file URI to a
		// single-colour 400x300 JPEG in the cache dir.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.rgb(85, 38, 72));
		File picked = new File(capture.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(capture).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	private static void grantCameraAndStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/**
	 * Must be called while the photo source dialog is showing. It marks storage mounted, taps
	 * galeria, checks that the started intent carries the given TYPE and OPEN 1, and builds
	 * CameraPhotoCapture from that intent.
	 */
	private static CameraPhotoCapture photoScreen(MainActivity main, int type) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowDialog.getLatestDialog().findViewById(R.id.galeria).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type, intent.getIntExtra("TYPE", 0));
		assertEquals(1, intent.getIntExtra("OPEN", 0));
		return Robolectric.buildActivity(CameraPhotoCapture.class, intent).setup().get();
	}

	@Test
	public void aGalleryPhotoIsAddedPrivateUntilTenAreThere() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		ana.accountTypeId = 1;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ProfileFragment2 own = openOwnProfile(main);
		// With no pictures yet, the tile at position 0 opens the source dialog.
		grid(own).performItemClick(null, 0, 0);
		grantCameraAndStorage();
		CameraPhotoCapture capture = photoScreen(main, 2);
		pick(capture, shadowOf(capture).getNextStartedActivity());
		waitFor(() -> capture.imageView.getDrawable() != null);
		capture.findViewById(R.id.upload).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		waitFor(capture::isFinishing);
		Db.Picture added = server.db().pictures.get(ana.pictureIds.get(0));
		assertFalse(added.isProfile);
		assertTrue(added.isPrivate);

		// Pausing and resuming the activity reloads the grid. The grid then holds the add tile
		// plus the new picture at position 1.
		controller.pause().resume();
		waitFor(() -> grid(own).getCount() == 2);
		assertEquals(added.id + "", ((PhotoInfo) grid(own).getItemAtPosition(1)).id);

		// Nine more pictures plus the one just uploaded make ten. The add tile then shows the
		// limit message instead of opening the dialog.
		for (int i = 0; i < 9; i++) {
			picture(ana, false, false);
		}
		ProfileFragment2 full = openOwnProfile(main);
		grid(full).performItemClick(null, 0, 0);
		assertTrue(modalText().startsWith("Solo puedes subir 10 fotos"));
	}

	@Test
	public void aNewProfilePhotoIsCroppedSquareAndWaitsForReview() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		// The old profile picture is approved. After the new one is uploaded, the old one must be
		// gone from the Db.
		Db.Picture old = picture(ana, true, false);
		old.status = "5";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment2 own = openOwnProfile(main);
		grantCameraAndStorage();
		own.getView().findViewById(R.id.btn_change_profile).performClick();
		CameraPhotoCapture capture = photoScreen(main, 1);
		pick(capture, shadowOf(capture).getNextStartedActivity());

		// The crop step runs as in OnboardingTest's choosePhoto: the cropper is built from the
		// started intent, Done is tapped, and its result is handed back to the capture screen.
		Intent crop = shadowOf(capture).getNextStartedActivity();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
		waitFor(cropper::isFinishing);
		shadowOf(capture).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		waitFor(() -> capture.imageView.getDrawable() != null);
		capture.findViewById(R.id.upload).performClick();
		// For a profile photo the confirmation is advert_photo_pending_welcome. Once accept is
		// tapped, the capture screen is already finishing.
		waitFor(() -> capture.getString(R.string.advert_photo_pending_welcome).equals(modalText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		assertTrue(capture.isFinishing());

		Db.Picture photo = server.db().pictures.get(ana.pictureIds.get(0));
		assertTrue(photo.isProfile);
		assertEquals("1", photo.status);
		// Decoding the bytes the server received checks the crop: width equals height, though the
		// picked source was 400 by 300.
		Bitmap sent = BitmapFactory.decodeByteArray(photo.jpeg, 0, photo.jpeg.length);
		assertEquals(sent.getWidth(), sent.getHeight());
		assertNull(server.db().pictures.get(old.id));
	}

	@Test
	public void withStorageAloneTheCameraButtonsAskForTheCamera() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment2 own = openOwnProfile(main);
		// Only storage is granted. So the camera option in MainActivity's dialog and the photo
		// button on the capture screen must both request CAMERA, checked at index 1 of the
		// requested array.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		grid(own).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.camara).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
		// Drops the activity started with that request, so photoScreen reads the intent started
		// from galeria.
		shadowOf(main).getNextStartedActivity();

		grid(own).performItemClick(null, 0, 0);
		CameraPhotoCapture capture = photoScreen(main, 2);
		capture.findViewById(R.id.photo).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[1]);
	}

	@Test
	public void aPickThatIsNoPictureCanBeTurnedWithoutACrash() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid(openOwnProfile(main)).performItemClick(null, 0, 0);
		grantCameraAndStorage();
		CameraPhotoCapture capture = photoScreen(main, 2);
		// A text file returned as the pick must not crash the screen. It shows try_again as a
		// toast, and a rotate tap afterwards still ends with the progress wheel hidden.
		File picked = new File(capture.getCacheDir(), "picked.txt");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write("no picture".getBytes());
		}
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> capture.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
		capture.findViewById(R.id.btn_rotate).performClick();
		waitFor(() -> !shown(capture.progressWheel));
	}

	/** Long-presses a grid photo and accepts the menu's option (0 delete, 1 private or public). */
	private static void longPress(GridView grid, int position, int option) throws Exception {
		// Waits until the cell is laid out and calls the long-click listener directly. It then
		// checks the option in the alert's list, presses the positive button, and idles the main
		// looper so the posted work runs.
		waitFor(() -> grid.getChildCount() > position);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().setItemChecked(option, true);
		menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLongPressMakesAPhotoPrivateOrDeletesIt() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		picture(ana, true, false).status = "5";
		Db.Picture first = picture(ana, false, false);
		Db.Picture second = picture(ana, false, false);
		Db.User luis = other("Luis");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = grid(openOwnProfile(main));

		// As the Db checks show, cell 2 holds first and cell 1 holds second. Three toggles set
		// first private, public, then private again; the first two wait on both the Db flag and
		// the lock icon.
		longPress(grid, 2, 1);
		waitFor(() -> first.isPrivate && shown(grid.getChildAt(2).findViewById(R.id.imgLock)));
		longPress(grid, 2, 1);
		waitFor(() -> !first.isPrivate && !shown(grid.getChildAt(2).findViewById(R.id.imgLock)));
		longPress(grid, 2, 1);
		waitFor(() -> first.isPrivate);

		// Option 0 deletes. The extra confirmation dialog must be accepted before second leaves
		// the grid and the Db.
		longPress(grid, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		waitFor(() -> grid.getCount() == 2);
		assertFalse(ana.pictureIds.contains(second.id));
		assertEquals("1", pref("preferences_images_gallery"));

		// A new token for Luis in the preferences makes the app act as Luis, who then views Ana's
		// profile. The game fragment is shown and its transaction run at once, so openProfile
		// finds it in the frame.
		putPref("sessionToken", luis.sessionToken = Db.newToken());
		main.showFragment(new GameFragment(main));
		main.fragmentManager.executePendingTransactions();
		ProfileFragment seen = openProfile(main, ana);
		// Two pages remain: the profile picture and first. first is still private, so page 1 shows
		// its lock.
		assertEquals(2, seen.photoPager.getAdapter().getCount());
		waitFor(() -> seen.photoPager.getChildCount() == 2);
		assertTrue(shown(seen.photoPager.getChildAt(1).findViewById(R.id.containerLock)));
	}

	@Test
	public void theViewerShowsOnePictureOrPagesFromTheOneTapped() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		picture(ana, true, false).status = "5";
		Db.Picture first = picture(ana, false, false);
		picture(ana, false, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment2 own = openOwnProfile(main);
		GridView grid = grid(own);
		waitFor(() -> grid.getChildCount() == 3);
		// Tapping cell 2 opens the viewer over the two gallery pictures only, starting at index 1.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG") != null);
		ImageViewerDialog viewer = (ImageViewerDialog) main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG");
		assertEquals(2, viewer.viewPager.getAdapter().getCount());
		assertEquals(1, viewer.viewPager.getCurrentItem());
		View page = null;
		// The page on screen is the child whose left edge equals the pager's scroll position.
		// Tapping its lock makes first private.
		for (int i = 0; i < viewer.viewPager.getChildCount(); i++) {
			page = viewer.viewPager.getChildAt(i).getLeft() == viewer.viewPager.getScrollX() ? viewer.viewPager.getChildAt(i) : page;
		}
		page.findViewById(R.id.imgLock).performClick();
		waitFor(() -> first.isPrivate);
		viewer.dismiss();

		// The profile image opens a single-picture viewer instead, told apart from the dismissed
		// one by identity. It shows the profile picture's URL.
		own.getView().findViewById(R.id.imageprofile).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG") != viewer
				&& main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG") != null);
		ImageViewerDialog single = (ImageViewerDialog) main.getSupportFragmentManager().findFragmentByTag("ViewContent.TAG");
		assertTrue(shown(single.photoView));
		assertEquals(Db.pictureUrl(ana.pictureIds.get(0)), single.imageUrl);
	}

	@Test
	public void aboutMeStartsFromTheStoredTraitsAndSavesThem() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		ana.descriptionOptions = TRAITS;
		picture(ana, true, false).status = "5";
		Db.User luis = other("Luis");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProfileFragment2 own = openOwnProfile(main);
		own.getView().findViewById(R.id.imgEditProfile).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FragmentEditProfile.TAG") != null);
		EditProfileFragment about = (EditProfileFragment) main.getSupportFragmentManager().findFragmentByTag("FragmentEditProfile.TAG");
		// The bars start from the stored traits: option 1 gives 7 and option 4 gives 10.
		assertEquals("7", about.dulceBar.getRightPinValue());
		assertEquals("10", about.traviesaBar.getRightPinValue());

		// Pin index 9 must be saved as value 9. Saving closes the dialog, stores dulce "9" and
		// rewrites option 1 in the server's JSON.
		about.dulceBar.setSeekPinByIndex(9);
		about.questionsButton.performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FragmentEditProfile.TAG") == null);
		assertEquals("9", pref("dulce"));
		assertTrue(ana.descriptionOptions.contains("{\"option\":\"1\",\"value\":\"9\"}"));

		// Viewed as Luis, Ana's profile now shows the saved 9.
		putPref("sessionToken", luis.sessionToken = Db.newToken());
		main.showFragment(new GameFragment(main));
		main.fragmentManager.executePendingTransactions();
		assertEquals("9", text(openProfile(main, ana).rootView, R.id.txtNumberDulce));
	}

	@Test
	public void aboutMeMadeAgainBySystemKeepsTheTraits() throws Exception {
		Db.User ana = signedIn("Ana", "2");
		ana.descriptionOptions = TRAITS;
		picture(ana, true, false).status = "5";
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		openOwnProfile(controller.get()).getView().findViewById(R.id.imgEditProfile).performClick();
		waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("FragmentEditProfile.TAG") != null);
		// A turn of the device: the system makes the screen and the dialog again.
		controller.recreate();
		// After recreate, the dialog is found by its tag in the new activity's manager and still
		// shows option 4's value of 10.
		EditProfileFragment about = (EditProfileFragment) controller.get().getSupportFragmentManager().findFragmentByTag("FragmentEditProfile.TAG");
		assertEquals("10", about.traviesaBar.getRightPinValue());
	}
}
