/*
 * Drives the settings screens of the main activity through Robolectric against the stub server.
 * Each test seeds the server's Db with the signed-in user and, where the cards matter, other
 * users. It then starts MainActivity, waits for its first /api/findNewPeople request, opens the
 * settings dialog from the sliding menu and acts on its views. Results are checked in three
 * places: the Db records, the app's stored preferences, and the screens and dialogs left showing.
 * Dialog fragments are looked up by tag after idling the main looper, so pending fragment
 * transactions have run first, and server.requested() gives the app's requests in order.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.LoginActivity;
import com.android.slidingmenu.fragments.DeleteAccountFragment;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments.PrivacyFragment;
import com.android.slidingmenu.fragments.ProfileFragment2;
import com.android.slidingmenu.fragments.SettingsFragment;
import com.android.slidingmenu.fragments3.PinSecurityFragment;
import com.android.slidingmenu.swype.SwipeFlingAdapterView;
import com.android.slidingmenu.util.NotificationHelper;
import com.gc.materialdesign.views.Switch;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.Db;
import stubserver.StubServer;

/** Settings, the privacy page, the PIN, deleting the account and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

	/** A man of that age on the server, at that place. */
	private Db.User man(String name, int age, double latitude, double longitude) {
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.name = name;
		user.email = name.toLowerCase() + "@example.com";
		user.sexId = "1";
		user.wanted = "2";
		// One day past the birthday, so the computed age is exactly the one asked for whatever
		// today is: for age 25, a birth date 25 years and one day back gives 25, while the exact
		// anniversary could fall either side of a birthday check.
		user.birthDate = LocalDate.now().minusYears(age).minusDays(1).toString();
		user.latitude = latitude;
		user.longitude = longitude;
		user.accountTypeId = 3;
		// The insert is synchronized on the db object itself, so it cannot interleave with other
		// code that locks the same object while reading users.
		synchronized (server.db()) {
			server.db().users.put(user.id, user);
		}
		return user;
	}

	private MainActivity start() throws Exception {
		// setup() runs the activity through create, start and resume, which is what sends the
		// first card request.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Returning only once that request was seen means every test starts with the card load
		// already under way.
		waitFor(() -> server.requested().contains("/api/findNewPeople"));
		return main;
	}

	/** The menu's last entry, Ajustes. */
	private static SettingsFragment openSettings(MainActivity main) {
		// The menu list lives in the sliding menu's own view, not in the activity's content, so it
		// is looked up there.
		ListView menu = main.slidingMenu.getMenu().findViewById(R.id.menuList);
		main.slidingMenu.showMenu();
		// getChildAt(8) needs the list to have laid out at least nine rows; the same index is
		// passed as position and id.
		menu.performItemClick(menu.getChildAt(8), 8, 8);
		// The click commits the dialog fragment, which only shows once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
	}

	private static <T extends View> T view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	private static Fragment dialogScreen(MainActivity main, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String modalText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was ever shown, when the latest one is already dismissed, or when it
		// has no R.id.text view, so a finished modal reads as null.
		TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text);
		return text == null ? null : text.getText().toString();
	}

	private static void pressBack(Dialog dialog) {
		// Both halves are needed: a dialog starts tracking back on key down and only acts on key
		// up.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling lets the dismissal and any fragment removal it triggers finish before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request to the server outside the app (as another client would make it). */
	private static JsonObject post(String path, String... fields) throws Exception {
		FormBody.Builder form = new FormBody.Builder();
		// Fields come as name, value pairs: ("email", e, "password", p) adds two entries; an odd
		// count fails at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		Request request = new Request.Builder().url("http://localhost:" + StubServer.PORT + path).post(form.build()).build();
		// try-with-resources closes the response; the body must be a JSON object or the parse
		// throws.
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			return JsonParser.parseString(response.body().string()).getAsJsonObject();
		}
	}

	private static boolean logsIn(String email, String password) throws Exception {
		return post("/api/login", "email", email, "password", password).get("success").getAsBoolean();
	}

	private static int cardCount(MainActivity main) {
		SwipeFlingAdapterView cards = main.findViewById(R.id.frame);
		// The adapter stays null until the first results arrive, which counts as no cards.
		return cards.getAdapter() == null ? 0 : cards.getAdapter().getCount();
	}

	@Test
	public void searchPreferencesAndStatusAreSavedAndTheNextCardsFollowThem() throws Exception {
		// Ana wants sex "2" and each man() is created with sex "1" and wanting "2", so all three
		// match her.
		Db.User me = signedIn("Ana", "2");
		man("Luis", 25, 40.42, -3.70);
		man("Pedro", 45, 40.41, -3.71);
		man("Jorge", 28, 39.86, -4.02);
		MainActivity main = start();
		// Before any change, Pedro at 45 and Jorge, about 68 km from the others, are still within
		// the defaults, hence three cards.
		waitFor(() -> cardCount(main) == 3);

		SettingsFragment settings = openSettings(main);
		assertEquals("18", ((TextView) view(settings, R.id.minagevalue)).getText().toString());
		assertEquals("55+", ((TextView) view(settings, R.id.maxage)).getText().toString());
		assertEquals("500", ((TextView) view(settings, R.id.limitotsearchvalue)).getText().toString());
		settings.ageBar.setRangePinsByValue(20, 35);
		// Index 49 reads as 50 on the label, as the next assertion shows.
		settings.radiusBar.setSeekPinByIndex(49);
		assertEquals("35", ((TextView) view(settings, R.id.maxage)).getText().toString());
		assertEquals("50", ((TextView) view(settings, R.id.limitotsearchvalue)).getText().toString());
		view(settings, R.id.txtMyStatus).performClick();
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		// Picking list item 2 and confirming is stored on the server as personal status 12, per
		// the assertion below.
		status.getListView().performItemClick(null, 2, 2);
		status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.skip_preliminaries), ((TextView) view(settings, R.id.txtMyStatus)).getText().toString());

		// Counting from here keeps the card request made at start from satisfying the wait below.
		int before = server.requested().size();
		view(settings, R.id.imgBack).performClick();
		// Closing with back sends the preferences first and then asks for new cards; both are
		// searched for only in the requests made after the click.
		waitFor(() -> server.requested().subList(before, server.requested().size()).contains("/api/findNewPeople"));
		assertTrue(server.requested().subList(before, server.requested().size()).contains("/api/updateUserPreference"));
		assertEquals(20, me.preferenceLowerAge);
		assertEquals(35, me.preferenceUpperAge);
		assertEquals(50, me.preferenceRadius);
		assertEquals(12, me.personalStatus);
		assertEquals("20", pref("min_age_preferences"));
		assertEquals("35", pref("max_age_preferences"));
		assertEquals("50", pref("radius_preferences"));
		assertNull(dialogScreen(main, "SettingsFragment"));
		// With ages 20 to 35 and a 50 km radius, Pedro fails on age and Jorge on distance, leaving
		// only Luis.
		waitFor(() -> cardCount(main) == 1);
		View top = ((SwipeFlingAdapterView) main.findViewById(R.id.frame)).getSelectedView();
		assertTrue(((TextView) top.findViewById(R.id.txtNameUser)).getText().toString().startsWith("Luis"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof GameFragment);

		settings = openSettings(main);
		assertEquals("20", ((TextView) view(settings, R.id.minagevalue)).getText().toString());
		// The radius bar reopens at the saved value, read back as the right pin's label.
		assertEquals("50", settings.radiusBar.getRightPinValue());
		settings.radiusBar.setSeekPinByIndex(99);
		view(settings, R.id.imgBack).performClick();
		// A wider radius brings Jorge back while Pedro's age still rules him out: two cards.
		waitFor(() -> cardCount(main) == 2);
	}

	@Test
	public void preferencesTheServerRefusesLeaveTheGameAsItWas() throws Exception {
		Db.User me = signedIn("Ana", "2");
		man("Luis", 30, 40.42, -3.70);
		MainActivity main = start();
		waitFor(() -> cardCount(main) == 1);
		SettingsFragment settings = openSettings(main);
		settings.ageBar.setRangePinsByValue(20, 35);
		// Giving the server user a new token leaves the app's stored one stale, so the next
		// authenticated request is refused.
		me.sessionToken = Db.newToken();
		view(settings, R.id.imgBack).performClick();
		waitFor(() -> main.getString(R.string.error_reponse_server).equals(ShadowToast.getTextOfLatestToast()));
		// A refused update leaves the local preferences untouched.
		assertNull(pref("min_age_preferences"));

		ListView menu = main.slidingMenu.getMenu().findViewById(R.id.menuList);
		main.slidingMenu.showMenu();
		// Menu entry 0 brings back the game screen, which must still hold the single card from
		// before.
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cardCount(main));
	}

	@Test
	public void withoutPhotoThePreferencesAreLockedAndTheProfileIsOffered() throws Exception {
		// Account type 1 together with user status "1" puts the preferences in the locked state
		// the assertions below check.
		signedIn("Ana", "2").accountTypeId = 1;
		putPref("user_status", "1");
		MainActivity main = start();
		SettingsFragment settings = openSettings(main);
		assertFalse(settings.ageBar.isEnabled());
		assertFalse(settings.radiusBar.isEnabled());

		view(settings, R.id.containerShowAge).performClick();
		assertEquals(main.getString(R.string.message_preferences_no_photo), modalText());
		// Accepting the modal closes settings and opens the profile in the main container.
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogScreen(main, "SettingsFragment"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment2);
	}

	@Test
	public void notificationSwitchesAreStoredAsYesOrNo() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		assertEquals("Y", pref("notification_matches"));
		SettingsFragment settings = openSettings(main);
		Switch matches = view(settings, R.id.switchMatches);
		assertTrue(matches.isCheck());
		// The switch saves only on closing: the preferences are checked after back, not after the
		// click.
		matches.performClick();
		pressBack(settings.getDialog());
		assertNull(dialogScreen(main, "SettingsFragment"));
		// Only the switch that was touched turns to "N"; the others keep "Y".
		assertEquals("Y", pref("notification_wallas"));
		assertEquals("N", pref("notification_matches"));
		assertEquals("Y", pref("notification_messages"));

		settings = openSettings(main);
		assertFalse(((Switch) view(settings, R.id.switchMatches)).isCheck());
		assertTrue(((Switch) view(settings, R.id.switchMessages)).isCheck());
	}

	@Test
	public void theEmailIsCheckedThenChangedOnTheServer() throws Exception {
		Db.User me = signedIn("Ana", "2");
		man("Luis", 30, 40.42, -3.70);
		MainActivity main = start();
		SettingsFragment settings = openSettings(main);
		EditText email = view(settings, R.id.editEmail);
		View edit = view(settings, R.id.imgEditAccount);
		assertEquals("ana@example.com", email.getText().toString());
		assertFalse(email.isEnabled());

		edit.performClick();
		assertTrue(email.isEnabled());
		// No domain suffix: the check fails locally and no update request is sent.
		email.setText("ana@example");
		edit.performClick();
		assertNotNull(email.getError());
		assertFalse(server.requested().contains("/api/updateProfile"));

		// Luis's address is already taken on the server, so this one is refused with a toast and
		// the field stays editable for another try.
		email.setText("luis@example.com");
		edit.performClick();
		waitFor(() -> main.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ana@example.com", me.email);
		assertTrue(email.isEnabled());

		// A free address is saved on the server and in the preferences, and the field locks again.
		email.setText("ana.garcia@example.com");
		edit.performClick();
		waitFor(() -> "ana.garcia@example.com".equals(pref("email_address")));
		assertFalse(email.isEnabled());
		assertEquals("ana.garcia@example.com", me.email);
		// Logging in from outside the app proves the server now keys the account by the new
		// address only.
		assertTrue(logsIn("ana.garcia@example.com", "secret1"));
		assertFalse(logsIn("ana@example.com", "secret1"));
	}

	@Test
	public void theBirthdayMustBeOfAnAdultAndIsSentOnClosing() throws Exception {
		Db.User me = signedIn("Ana", "2");
		MainActivity main = start();
		SettingsFragment settings = openSettings(main);
		TextView birthday = view(settings, R.id.txtBirthday);

		birthday.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Exactly seventeen years back, one year short of the age the modal asks for.
		LocalDate young = LocalDate.now().minusYears(17);
		picker.updateDate(young.getYear(), young.getMonthValue() - 1, young.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.higher_age), modalText());
		// A refused date never reaches the field.
		assertEquals("", birthday.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();

		birthday.performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 2 is March: the field shows 14/03/1991 and the server
		// gets 1991-03-14.
		picker.updateDate(1991, 2, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("14/03/1991", birthday.getText().toString());

		view(settings, R.id.imgBack).performClick();
		// The birthday is sent when the screen closes, not when it is picked.
		waitFor(() -> "Y".equals(pref("birthday_verified")));
		assertEquals("1991-03-14", me.birthDate);
		// Once verified, the birthday row is hidden on the next opening.
		assertEquals(View.GONE, view(openSettings(main), R.id.containerMyBirthday).getVisibility());
	}

	@Test
	public void shareTheAppOffersTheStoreLink() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		view(openSettings(main), R.id.btnSharequimmica).performClick();
		// Sharing goes through a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the text.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.download_quimica_google_play) + " " + main.getString(R.string.url_google_play),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Back on the page: a device's WebView hands its keys to its OnKeyListener first, and what
	 * that leaves goes on to the dialog; Robolectric's WebView hands on nothing, so this does.
	 */
	private static boolean backOnPage(WebView page) {
		// mListenerInfo and its mOnKeyListener are private framework fields, read by reflection to
		// reach the listener the fragment set.
		View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
		// True when the listener consumed back.
		return listener.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void thePrivacyPageOpensAndBackStepsBack() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		view(openSettings(main), R.id.btnPrivacity).performClick();
		PrivacyFragment privacy = (PrivacyFragment) dialogScreen(main, "FragmentPrivacity.TAG");
		WebView page = view(privacy, R.id.webView);
		String url = main.getString(R.string.url_privacity);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The URL is fetched with OkHttp as well, so the test also checks the page behind it is
		// served.
		try (Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
			assertTrue(served.body().string().contains("<h1>Política de privacidad de Química</h1>"));
		}

		// Robolectric's WebView keeps no history: the loads are recorded in it as a device's would.
		shadowOf(page).pushEntryToHistory(url);
		// A link followed inside the page is loaded by the same WebView rather than handed to
		// another app.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "/cookies");
		assertEquals(url + "/cookies", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).pushEntryToHistory(url + "/cookies");
		// With two entries the listener steps back to the first page and consumes the key.
		assertTrue(backOnPage(page));
		assertEquals(url, page.getUrl());
		// With one entry left there is nothing to go back to, so back is not consumed and the
		// dialog must stay until it gets the key.
		assertFalse(backOnPage(page));
		assertNotNull(dialogScreen(main, "FragmentPrivacity.TAG"));
		pressBack(privacy.getDialog());
		assertNull(dialogScreen(main, "FragmentPrivacity.TAG"));
	}

	@Test
	public void aPinIsSetTypedTwiceThenRemoved() throws Exception {
		signedIn("Ana", "2");
		MainActivity main = start();
		SettingsFragment settings = openSettings(main);
		view(settings, R.id.btnCodeSecurity).performClick();
		PinSecurityFragment pin = (PinSecurityFragment) dialogScreen(main, "FragmentSecurity.TAG");
		// The fields are set directly on the fragment; the mismatch between them is only checked
		// on accept.
		pin.pinField.setText("1234");
		pin.repeatPinField.setText("1243");
		pin.acceptButton.performClick();
		assertEquals(main.getString(R.string.error_write_pin), modalText());
		assertNull(pref("pin_security"));
		// The error modal is closed before the second try so the next dialog lookup is not
		// confused with it.
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		pin.repeatPinField.setText("1234");
		pin.acceptButton.performClick();
		assertEquals("1234", pref("pin_security"));
		assertNull(dialogScreen(main, "FragmentSecurity.TAG"));

		// With a PIN stored, the same button opens the screen in its remove mode, titled
		// delete_pin_security.
		view(settings, R.id.btnCodeSecurity).performClick();
		pin = (PinSecurityFragment) dialogScreen(main, "FragmentSecurity.TAG");
		assertEquals(main.getString(R.string.delete_pin_security), ((TextView) view(pin, R.id.titleSecurity)).getText().toString());
		pin.pinField.setText("4321");
		pin.acceptButton.performClick();
		// A wrong PIN in remove mode shows a toast and keeps the stored one.
		assertEquals(main.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());
		assertEquals("1234", pref("pin_security"));
		pin.pinField.setText("1234");
		pin.acceptButton.performClick();
		assertNull(pref("pin_security"));
		assertNull(dialogScreen(main, "FragmentSecurity.TAG"));
	}

	/** Taps the link of the settings' last line, which opens the screen to delete the account. */
	private static DeleteAccountFragment openDeleteAccount(MainActivity main, SettingsFragment settings) {
		// The link is a span inside the text, so the first ClickableSpan over the whole text is
		// called directly; with no span the array index throws.
		TextView link = view(settings, R.id.btnDeleteAccount);
		((Spannable) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		return (DeleteAccountFragment) dialogScreen(main, "FragmentDeleteAccount.TAG");
	}

	private static ListView reasons(DeleteAccountFragment leave) {
		// Tapping the row opens a dialog whose listReport list holds the reasons.
		view(leave, R.id.txtDeleteAccount).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.listReport);
	}

	@Test
	public void thePinUnlocksDeletingTheAccount() throws Exception {
		Db.User me = signedIn("Ana", "2");
		putPref("pin_security", "1234");
		MainActivity main = start();
		DeleteAccountFragment leave = openDeleteAccount(main, openSettings(main));
		PinSecurityFragment pin = (PinSecurityFragment) dialogScreen(main, "FragmentSecurity.TAG");
		// With a PIN stored, opening delete-account first asks for it, counting attempts out of
		// five, starting at 1/5.
		assertEquals(main.getString(R.string.number_attemps) + " 1/5", ((TextView) view(pin, R.id.txtNumberAttemps)).getText().toString());
		// Typing the right PIN is enough: the PIN screen closes without a press on accept.
		pin.pinField.setText("1234");
		assertNull(dialogScreen(main, "FragmentSecurity.TAG"));
		assertTrue(leave.isVisible());

		ListView list = reasons(leave);
		assertEquals(main.getString(R.string.not_expected), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtReason)).getText().toString());
		// Reason 0 is sent at once and the server records it with reason id 1.
		list.performItemClick(null, 0, 0);
		waitFor(main::isFinishing);
		startedActivity(main, RegisterOrSessionActivityActivity.class);
		assertNull(server.db().users.get(me.id));
		assertEquals(1, server.db().accountDeletions.get(0).reasonId);
		assertEquals(main.getString(R.string.not_expected), server.db().accountDeletions.get(0).message);
	}

	@Test
	public void fiveWrongPinsLogOutToTheLogIn() throws Exception {
		signedIn("Ana", "2");
		putPref("pin_security", "1234");
		MainActivity main = start();
		openDeleteAccount(main, openSettings(main));
		PinSecurityFragment pin = (PinSecurityFragment) dialogScreen(main, "FragmentSecurity.TAG");
		// Each wrong entry advances the counter, 2/5 through 5/5, without ending the session.
		for (int i = 2; i <= 5; i++) {
			pin.pinField.setText("0000");
			assertEquals(main.getString(R.string.number_attemps) + " " + i + "/5", ((TextView) view(pin, R.id.txtNumberAttemps)).getText().toString());
			assertFalse(main.isFinishing());
		}
		// The fifth wrong entry logs out to the log-in screen, clearing both the session token and
		// the stored PIN.
		pin.pinField.setText("0000");
		assertTrue(main.isFinishing());
		startedActivity(main, LoginActivity.class);
		assertNull(pref("sessionToken"));
		assertNull(pref("pin_security"));
	}

	@Test
	public void deletingTheAccountWithACommentForgetsTheUser() throws Exception {
		Db.User me = signedIn("Ana", "2");
		Db.User luis = man("Luis", 30, 40.42, -3.70);
		// Luis rates Ana and keeps her as a favourite, so the test can check that deleting her
		// also removes her traces from his record.
		luis.ratings.put(me.id, new Db.Rating());
		luis.favoriteIds.add(me.id);
		MainActivity main = start();
		DeleteAccountFragment leave = openDeleteAccount(main, openSettings(main));
		assertNull(dialogScreen(main, "FragmentSecurity.TAG"));
		// Reason 4 asks for a comment in a further dialog before anything is sent.
		reasons(leave).performItemClick(null, 4, 4);
		Dialog comment = ShadowDialog.getLatestDialog();
		// An empty comment is refused with a toast and no delete request.
		comment.findViewById(R.id.btnSend).performClick();
		assertEquals(main.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requested().contains("/api/deleteAccount"));
		((EditText) comment.findViewById(R.id.fieldComment)).setText("Ya tengo pareja");
		comment.findViewById(R.id.btnSend).performClick();

		waitFor(main::isFinishing);
		RegisterOrSessionActivityActivity landing = startedActivity(main, RegisterOrSessionActivityActivity.class);
		assertTrue(shown(landing.findViewById(R.id.registeroorsession_session)));
		assertNull(pref("sessionToken"));
		assertNull(server.db().users.get(me.id));
		assertEquals(4, server.db().accountDeletions.get(0).reasonId);
		assertEquals("Ya tengo pareja", server.db().accountDeletions.get(0).message);
		assertFalse(logsIn("ana@example.com", "secret1"));
		// Deleting removes the account, its login and the rating and favourite that pointed at
		// Ana.
		assertTrue(luis.ratings.isEmpty() && luis.favoriteIds.isEmpty());
	}

	@Test
	public void logOutEndsTheSessionOnTheServerAndShowsTheLanding() throws Exception {
		Db.User me = signedIn("Ana", "2");
		String session = me.sessionToken;
		MainActivity main = start();
		// A notification is posted first so the test can check that logging out cancels it.
		NotificationHelper.showNotification(main, "Luis", "Hola", "", R.drawable.ic_launcher, null, null, MainActivity.class, 1);
		view(openSettings(main), R.id.logoutButton).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.message_close_session), ((TextView) confirm.findViewById(R.id.text)).getText().toString());
		confirm.findViewById(R.id.accept).performClick();

		waitFor(main::isFinishing);
		RegisterOrSessionActivityActivity landing = startedActivity(main, RegisterOrSessionActivityActivity.class);
		// After logging out the landing shows its register view; after deleting an account it
		// shows its session view.
		assertTrue(shown(landing.findViewById(R.id.registeroorsession_register)));
		assertNull(pref("sessionToken"));
		assertNull(pref("login_app"));
		assertEquals(0, ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
		// The old token is refused with error 100 once the session has ended on the server.
		assertEquals(100, post("/api/getProfile", "sessionToken", session).get("errorNum").getAsInt());
		// Logging out ends the session only, so the account can still log in.
		assertTrue(logsIn("ana@example.com", "secret1"));
	}

	@Test
	public void logOutOfASessionTheServerEndedAsksToLogInAgain() throws Exception {
		Db.User me = signedIn("Ana", "2");
		MainActivity main = start();
		// The server token changes under the app, so the logout request finds the session already
		// gone.
		me.sessionToken = Db.newToken();
		view(openSettings(main), R.id.logoutButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		// The app asks to log in again with the error_session modal and keeps the activity open
		// until it is accepted.
		waitFor(() -> main.getString(R.string.error_session).equals(modalText()));
		assertFalse(main.isFinishing());
		// Accepting that modal clears the session and sends the user to the landing.
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		assertTrue(main.isFinishing());
		startedActivity(main, RegisterOrSessionActivityActivity.class);
		assertNull(pref("sessionToken"));
	}
}
