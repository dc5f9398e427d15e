package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.model.ReportReasonItem;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import stubserver.Db;

/** Issue 8: someone's profile, one's own profile and gallery, the image viewer, "about me". */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends AppTestCase {

	private static final String TRAITS = "[{\"option\":\"1\",\"value\":\"7\"},{\"option\":\"2\",\"value\":\"5\"},"
			+ "{\"option\":\"3\",\"value\":\"3\"},{\"option\":\"4\",\"value\":\"10\"}]";

	/** Another user, born in 1990, in Sevilla, with an approved profile picture. */
	private Db.User other(String name) {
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
	private Db.Picture picture(Db.User owner, boolean isProfile, boolean isPrivate) {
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

	/** Opens someone's profile as a game card does, and waits for it to load. */
	private ProfileFragment openProfile(MainActivity main, Db.User user) throws Exception {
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
		assertTrue(text(root, R.id.name_user).startsWith("Luis, " + (java.time.LocalDate.now().getYear() - 1990)));
		assertEquals("Sevilla", text(root, R.id.city));
		assertEquals(main.getString(R.string.skip_preliminaries), text(root, R.id.personalStatus));
		assertEquals("7", text(root, R.id.txtNumberDulce));
		assertEquals("10", text(root, R.id.txtNumberTraviesa));
		assertEquals("3", profile.atrevidaBar.getRightPinValue());
		assertTrue(shown(profile.chatButton));

		ViewPager pager = profile.photoPager;
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1, false);
		waitFor(() -> pager.getChildCount() == 3);
		int locked = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			locked += shown(pager.getChildAt(i).findViewById(R.id.containerLock)) ? 1 : 0;
		}
		assertEquals(1, locked);
	}

	@Test
	public void aProfileThatIsNotThereSaysSoAndCloses() throws Exception {
		signedIn("Ana", "2");
		Db.User gone = other("Luis");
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

		profile.favoriteButton.performClick();
		waitFor(() -> profile.favoriteButton.isEnabled());
		assertTrue(ana.favoriteIds.contains(luis.id));
		profile.favoriteButton.performClick();
		waitFor(() -> profile.favoriteButton.isEnabled());
		assertFalse(ana.favoriteIds.contains(luis.id));

		// A favorite opened from anywhere shows the heart on, and the tap removes it.
		ana.favoriteIds.add(luis.id);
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
		for (String expected : new String[]{main.getString(R.string.report_receiver), "Ya ha sido reportado."}) {
			profile.reportButton.performClick();
			ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listReport);
			assertEquals(main.getString(R.string.fake_profile), ((ReportReasonItem) reasons.getItemAtPosition(0)).label);
			reasons.performItemClick(reasons.getAdapter().getView(3, null, reasons), 3, 3);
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
		ana.chatStatusIds.put(luis.id, 3);
		openProfile(main, luis).chatButton.performClick();
		assertEquals(main.getString(R.string.request_rejected), modalText());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG"));

		ana.chatStatusIds.remove(luis.id);
		profile(main).dismiss();
		ProfileFragment profile = openProfile(main, luis);
		profile.chatButton.performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG") != null);
		ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG");
		assertEquals(luis.name, chat.chatUser.firstName);
		assertEquals(4, chat.chatType);
	}
}
