/*
 * Covers getting into the app under Robolectric against the stub server: logging in with email,
 * registering by email or Facebook, and recovering a password through the link the server logs.
 * Each test seeds the server's Db, builds the activity it exercises, acts on its views, then waits
 * for the stored preferences or the server records to show the result. Where a screen hands on to
 * another activity, started() checks the intent it queued instead of running the next screen.
 * pinged() reports that the app sent a ping of a given type to the server, which several tests
 * wait for as the flow's last step.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.GenereActivity;
import com.android.slidingmenu.activities.LoginActivity;
import com.android.slidingmenu.activities.RecoveryPasswordActivity;
import com.android.slidingmenu.recoverPassword.FragmentRecoveryPassword;
import com.facebook.AccessToken;
import com.talrodor.flamer.LoginUsingFacebookMailOrGooglev2;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Db;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestCase {

	/**
	 * Adds a log-in user straight into the server's Db under the next free id; sex "2" wanting "1"
	 * is what the log-in test reads back.
	 */
	private Db.User user(String email, String password) {
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.email = email;
		user.password = password;
		user.name = "Lucia";
		user.sexId = "2";
		user.wanted = "1";
		user.city = "Madrid";
		server.db().users.put(user.id, user);
		return user;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Unlike a showing check, this reads the latest dialog even after it was dismissed, which
		// lets the recovery tests read a message shown just before the activity moved on.
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.text);
		return text == null ? null : text.getText().toString();
	}

	private boolean pinged(String typeId) {
		// True on the first ping with that type id in any install; false when there are no
		// installs or pings.
		for (Db.Install install : server.db().installs) {
			for (Db.Ping ping : install.pings) {
				if (ping.typeId.equals(typeId)) {
					return true;
				}
			}
		}
		return false;
	}

	private LoginActivity logIn(String email, String password) throws Exception {
		// A new LoginActivity for each call, so earlier field errors do not carry over.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Checks the activity that was started last, without starting it (MainActivity is another area's). */
	private static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity also removes the intent from the queue, so a second call sees the
		// next one; with none queued the class name compares to null and the assertion fails.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	@Test
	public void logInWithEmailStoresTheSessionAndOpensTheMainScreen() throws Exception {
		Db.User lucia = user("lucia@example.com", "secreto1");
		Db.Picture picture = new Db.Picture();
		picture.id = server.db().nextId();
		picture.isProfile = true;
		server.db().pictures.put(picture.id, picture);
		lucia.pictureIds.add(picture.id);
		LoginActivity login = logIn("lucia@example.com", "secreto1");
		// The session is stored before the ping type "9" is sent, so waiting for both means the
		// whole log-in has finished.
		waitFor(() -> pref("sessionToken") != null && pinged("9"));

		assertEquals(lucia.sessionToken, pref("sessionToken"));
		assertEquals("Lucia", pref("nickname"));
		assertEquals("1", pref("wanted"));
		assertEquals("2", pref("genere"));
		assertEquals("Madrid", pref("city_user"));
		assertEquals("1", pref("user_status"));
		assertEquals(String.valueOf(lucia.id), pref("my_user_id"));
		// The profile picture's URL becomes the avatar preference.
		assertEquals(Db.pictureUrl(picture.id), pref("avatar_user"));
		assertEquals(lucia.registrationId, RuntimeEnvironment.getApplication()
				.getSharedPreferences("MainActivity", 0).getString("registration_id", null));
		started(login, MainActivity.class);
	}

	@Test
	public void logInChecksTheFormTheServerAndTheNetwork() throws Exception {
		user("lucia@example.com", "secreto1");
		// An empty password and a malformed email are each caught on the form, before any request.
		LoginActivity login = logIn("lucia@example.com", "");
		assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
		login = logIn("lucia@", "secreto1");
		assertNotNull(((EditText) login.findViewById(R.id.email)).getError());

		// A wrong password passes the form checks, so the server refuses it and the toast is
		// awaited.
		login = logIn("lucia@example.com", "otra-clave");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
		assertNull(pref("sessionToken"));

		// The keyboard's action key on the password field (its imeActionId) logs in too.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, "lucia@example.com");
		EditText password = login.findViewById(R.id.password);
		password.setText("secreto1");
		// onCreateInputConnection fills the EditorInfo with the field's action id, which
		// onEditorAction then fires as the keyboard would.
		EditorInfo keyboard = new EditorInfo();
		password.onCreateInputConnection(keyboard);
		password.onEditorAction(keyboard.actionId);
		waitFor(() -> pref("sessionToken") != null);

		// With every network cleared the log-in stops before any request, so the toast is checked
		// without waiting.
		shadowOf((ConnectivityManager) login.getSystemService(ConnectivityManager.class)).clearAllNetworks();
		logIn("lucia@example.com", "secreto1");
		assertEquals(login.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotOpensRecoveryAndBackReturnsToTheLanding() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// forgot() is the click handler of the forgot-password link, called here with a null view.
		login.forgot(null);
		started(login, RecoveryPasswordActivity.class);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onBackPressed();
		started(login, RegisterOrSessionActivityActivity.class);
	}

	private LoginUsingFacebookMailOrGooglev2 registrationForm(int sexButton) {
		// The sex is chosen on GenereActivity, and the intent it starts carries that choice into
		// the registration form built from it.
		GenereActivity genere = Robolectric.buildActivity(GenereActivity.class).setup().get();
		genere.findViewById(sexButton).performClick();
		genere.findViewById(R.id.btn_continue).performClick();
		return Robolectric.buildActivity(LoginUsingFacebookMailOrGooglev2.class, started(genere, LoginUsingFacebookMailOrGooglev2.class)).setup().get();
	}

	private void fill(Activity form, String email, String nick, String day) {
		type(form, R.id.reg_email, email);
		type(form, R.id.reg_passw, "secreto1");
		type(form, R.id.reg_nick, nick);
		// The date is typed as separate day, month and year fields: day d with 5 and 1990 reaches
		// the server as 1990-05-d, with the day padded to two digits.
		type(form, R.id.lbl_dd, day);
		type(form, R.id.lbl_mm, "5");
		type(form, R.id.lbl_yyyy, "1990");
		form.findViewById(R.id.register_mail).performClick();
	}

	@Test
	public void registerWithEmailStoresTheUserAndOpensTheMainScreen() throws Exception {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
		// Two Google accounts on the device fill the form's list of addresses to pick from.
		accounts.addAccount(new Account("ana@example.com", "com.google"));
		accounts.addAccount(new Account("ana.trabajo@example.com", "com.google"));
		LoginUsingFacebookMailOrGooglev2 form = registrationForm(R.id.btn_woman);
		assertEquals(2, form.mailListView.getAdapter().getCount());
		assertTrue(form.addMailButton.getVisibility() == View.VISIBLE);
		// Picking list row 1 copies that account's address into the email field; fill() then types
		// a different one over it.
		form.mailListView.performItemClick(null, 1, 1);
		assertEquals(form.mailAccounts.get(1), ((EditText) form.findViewById(R.id.reg_email)).getText().toString());

		// btn_woman gives sex "2" wanting "1" on the server; the date fields give 1990-05-07.
		fill(form, "ana@example.com", "Ana", "7");
		waitFor(() -> pref("sessionToken") != null && pinged("5"));

		Db.User ana = server.db().userByEmail("ana@example.com");
		assertEquals(ana.sessionToken, pref("sessionToken"));
		assertEquals("secreto1", ana.password);
		assertEquals("Ana", ana.name);
		assertEquals("2", ana.sexId);
		assertEquals("1", ana.wanted);
		assertEquals("1990-05-07", ana.birthDate);
		assertNotNull(ana.registrationId);
		assertEquals("Y", pref("first_register"));
		assertEquals("1", pref("user_status"));
		assertEquals(String.valueOf(ana.id), pref("my_user_id"));
		started(form, MainActivity.class);
	}

	@Test
	public void registrationRefusesAWrongFormAndATakenEmail() throws Exception {
		user("lucia@example.com", "secreto1");
		LoginUsingFacebookMailOrGooglev2 form = registrationForm(R.id.btn_man);
		// An empty nick and day 41 are both marked on the form, so nothing reaches the server.
		fill(form, "lucia@example.com", "", "41");
		assertNotNull(((EditText) form.findViewById(R.id.reg_nick)).getError());
		assertNotNull(((EditText) form.findViewById(R.id.lbl_dd)).getError());

		fill(form, "lucia@example.com", "Luis", "7");
		// The taken address is refused by the server with the email_registreted dialog.
		waitFor(() -> form.getString(R.string.email_registreted).equals(dialogText()));
		assertNull(pref("sessionToken"));
		// The Db holds one support user from the start plus the seeded Lucia.
		assertEquals("support and that one user", 2, server.db().users.size());

		// Back leaves the choice of sex undone.
		GenereActivity genere = Robolectric.buildActivity(GenereActivity.class).setup().get();
		// Back on the sex choice clears nothing stored and returns to the landing.
		genere.onBackPressed();
		assertNull(pref("genere"));
		started(genere, RegisterOrSessionActivityActivity.class);
	}

	private RegisterOrSessionActivityActivity facebookLogin() {
		RegisterOrSessionActivityActivity landing = Robolectric.buildActivity(RegisterOrSessionActivityActivity.class).setup().get();
		// The Facebook button on the landing starts the Facebook flow.
		landing.findViewById(R.id.login_button).performClick();
		return landing;
	}

	@Test
	public void facebookWithoutAnAccountIsCancelled() throws Exception {
		facebookLogin();
		// With no current access token the flow is cancelled, the ping type "6" is sent, and no
		// user is made.
		waitFor(() -> pinged("6"));
		assertEquals("Cancelo Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals("support only", 1, server.db().users.size());
	}

	@Test
	public void facebookWithAnExpiredTokenClosesItsSpinner() throws Exception {
		// A token the server has no Facebook account for; after the toast the progress dialog must
		// be closed.
		AccessToken.setCurrentAccessToken(new AccessToken("token-expired", "app", "1001"));
		facebookLogin();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("support only", 1, server.db().users.size());
	}

	@Test
	public void facebookRegistersWithThePictureThenLogsIn() throws Exception {
		// The server's Facebook account for this token supplies name, email and gender; the user
		// is made from it.
		server.db().setFacebookAccount("token-marta", "1001", "Marta Ruiz", "marta@example.com", "female");
		AccessToken.setCurrentAccessToken(new AccessToken("token-marta", "app", "1001"));
		RegisterOrSessionActivityActivity landing = facebookLogin();
		waitFor(() -> "Y".equals(pref("login_facebook")));

		Db.User marta = server.db().userByEmail("marta@example.com");
		assertEquals("1001", marta.facebookId);
		// Only the first word of the Facebook name is kept, and gender female becomes sex "2".
		assertEquals("Marta", marta.name);
		assertEquals("2", marta.sexId);
		assertEquals(marta.sessionToken, pref("sessionToken"));
		Db.Picture picture = server.db().pictures.get(marta.pictureIds.get(0));
		assertTrue(picture.isProfile);
		// 0xFF 0xD8 are the first two bytes of every JPEG, so the profile picture was stored as a
		// JPEG.
		assertEquals((byte) 0xFF, picture.jpeg[0]);
		assertEquals((byte) 0xD8, picture.jpeg[1]);
		assertEquals(2, marta.accountTypeId);
		started(landing, MainActivity.class);

		// Once registered, the same account logs in with a new session.
		String firstSession = marta.sessionToken;
		// Clearing the "private" preferences drops the stored session so the second log-in starts
		// afresh.
		RuntimeEnvironment.getApplication().getSharedPreferences("private", 0).edit().clear().commit();
		landing = facebookLogin();
		waitFor(() -> pref("sessionToken") != null);
		// The same account logs in again with a new token rather than registering a second user.
		assertTrue(!firstSession.equals(marta.sessionToken));
		assertEquals(marta.sessionToken, pref("sessionToken"));
		assertEquals("support and that one user", 2, server.db().users.size());
		started(landing, MainActivity.class);
	}

	@Test
	public void recoveryMailThenNewPasswordFromItsLink() throws Exception {
		Db.User lucia = user("lucia@example.com", "secreto1");
		RecoveryPasswordActivity recovery = Robolectric.buildActivity(RecoveryPasswordActivity.class).setup().get();
		type(recovery, R.id.email, "nadie@example.com");
		recovery.findViewById(R.id.btn_recovery).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(recovery.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());

		type(recovery, R.id.email, "lucia@example.com");
		recovery.findViewById(R.id.btn_recovery).performClick();
		waitFor(() -> recovery.getString(R.string.confirm_recovery_email).equals(dialogText()));
		// The server logs the recovery mail, and the link is cut from its first line starting at
		// "http".
		String line = server.log().get(0);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(line.indexOf("http"))));
		// The link resolves to FragmentRecoveryPassword, so the app handles it through its
		// manifest.
		assertEquals(FragmentRecoveryPassword.class.getName(),
				recovery.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// The activity is built with the link intent, which carries the recovery key.
		FragmentRecoveryPassword change = Robolectric.buildActivity(FragmentRecoveryPassword.class, link).setup().get();
		type(change, R.id.fieldSecurity, "nueva-clave");
		type(change, R.id.fieldRepeatSecurity, "nueva-clave");
		change.modifyPassword(null);
		// The password change is awaited through the activity it starts, whose intent is then
		// checked and reused.
		waitFor(() -> shadowOf(change).peekNextStartedActivity() != null);
		Intent next = started(change, LoginActivity.class);
		assertEquals("nueva-clave", lucia.password);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The log-in screen started by the change shows password_change_success on opening.
		assertEquals(login.getString(R.string.password_change_success), dialogText());
		logIn("lucia@example.com", "nueva-clave");
		waitFor(() -> lucia.sessionToken != null && lucia.sessionToken.equals(pref("sessionToken")));

		// The key is spent: the link now leads back to the log-in.
		FragmentRecoveryPassword again = Robolectric.buildActivity(FragmentRecoveryPassword.class, link).setup().get();
		// A spent key makes the link screen show link_invalid and finish towards the log-in.
		waitFor(() -> again.isFinishing());
		assertEquals(again.getString(R.string.link_invalid), dialogText());
		started(again, LoginActivity.class);
	}
}
