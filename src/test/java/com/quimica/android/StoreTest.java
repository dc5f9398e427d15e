package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.store.StoreFragment;
import com.facebook.AccessToken;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Db;

/** The store, buying likes or gold through Google Play, sharing on Facebook for likes. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestCase {

	/** Opens the store from the menu, as the user does. */
	private static StoreFragment openStore(MainActivity main) throws Exception {
		main.slidingMenu.showMenu();
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		// The menu is shown first, then its eighth row (position and id 7) is clicked; the store
		// is expected at that row.
		menu.performItemClick(menu.getChildAt(7), 7, 7);
		// Fragment transactions commit asynchronously, so it polls by tag before returning.
		waitFor(() -> main.fragmentManager.findFragmentByTag("StoreFragment") != null);
		return (StoreFragment) main.fragmentManager.findFragmentByTag("StoreFragment");
	}

	/** Shows the store's tab (as a tap on it) and answers its fragment once shown. */
	private static Fragment tab(StoreFragment store, int index, String tag) throws Exception {
		store.activity.tabHost.getTabWidget().getChildTabViewAt(index).performClick();
		// Waiting until the fragment's view is shown keeps later lookups from reading a tab that
		// is missing or still hidden.
		waitFor(() -> store.getChildFragmentManager().findFragmentByTag(tag) != null
				&& store.getChildFragmentManager().findFragmentByTag(tag).getView().isShown());
		return store.getChildFragmentManager().findFragmentByTag(tag);
	}

	private static ListView packs(Fragment tab) {
		return (ListView) tab.getView().findViewById(R.id.listCredits);
	}

	/**
	 * Taps the price of the list's row; then, as the Play Store does, answers the purchase screen
	 * the app starts for its result.
	 */
	private void buy(MainActivity main, Fragment tab, int row) throws Exception {
		// The previous request is kept so the wait below can tell, by identity, when this tap has
		// started a new purchase screen.
		ShadowActivity.IntentSenderRequest before = shadowOf(main).getLastIntentSenderRequest();
		waitFor(() -> packs(tab).getChildCount() > row);
		packs(tab).getChildAt(row).findViewById(R.id.containerBuy).performClick();
		waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != before);
		// The app only starts the purchase screen; the test plays that screen, passing
		// purchaseScreen's answer back with the request code the app used, so the app matches it
		// to the purchase just asked.
		Instrumentation.ActivityResult answer = billing.purchaseScreen();
		shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
	}

	private static ChatFragment chat(MainActivity main) {
		return (ChatFragment) main.fragmentManager.findFragmentByTag("ChatActivity.TAG");
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when no dialog was ever shown, when the latest is dismissed, or when it has
		// no text view; tests read null as no message up.
		TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.text);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void theStoreShowsLikesPacksAndGoldForMenOnly() throws Exception {
		// Server and preference both start at 7, so the header shows 7 whichever source it reads.
		signedIn("Pablo", "1").currentLikes = 7;
		putPref("currentLikes", "7");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoreFragment store = openStore(main);
		assertEquals("7", main.likesText.getText().toString());
		// Two tabs here; with "genere" set to "2" further down, only the likes tab remains.
		assertEquals(2, main.tabHost.getTabWidget().getTabCount());
		Fragment likes = tab(store, 0, "COMPRAR");
		// The likes list fills asynchronously: three packs, the second titled "60 Likes".
		waitFor(() -> packs(likes).getChildCount() == 3);
		assertEquals("60 Likes", ((TextView) packs(likes).getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());

		Fragment gold = tab(store, 1, "GOLD");
		assertEquals(2, packs(gold).getAdapter().getCount());
		ViewPager advantages = (ViewPager) gold.getView().findViewById(R.id.viewpagerStore);
		assertEquals(5, advantages.getAdapter().getCount());
		assertTrue(shown(gold.getView().findViewById(R.id.titlesStore)));
		// The advantages pager moves by itself; reaching page 1 of its 5 shows it advances.
		waitFor(() -> advantages.getCurrentItem() == 1);

		store.getView().findViewById(R.id.imgBack).performClick();
		waitFor(() -> main.fragmentManager.findFragmentByTag("StoreFragment") == null);
		// Set while the store is closed, so the reopened store reads them: one tab, and no
		// pass-to-gold container.
		putPref("genere", "2");
		putPref("share_facebook", "Y");
		store = openStore(main);
		assertEquals(1, main.tabHost.getTabWidget().getTabCount());
		Fragment herLikes = tab(store, 0, "COMPRAR");
		assertFalse(shown(herLikes.getView().findViewById(R.id.containerPassToGold)));
	}

	@Test
	public void anUnpaidPurchaseGrantsNothing() throws Exception {
		Db.User pablo = signedIn("Pablo", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoreFragment store = openStore(main);
		buy(main, tab(store, 0, "COMPRAR"), 0);
		waitFor(() -> main.getString(R.string.purchase_not_paid).equals(dialogText()));
		buy(main, tab(store, 1, "GOLD"), 0);
		waitFor(() -> main.getString(R.string.purchase_not_paid).equals(dialogText()));
		// Neither cancelled purchase changed anything: likes stay 10 and status 3, locally and on
		// the server, and the app never asked the server for its likes count.
		assertEquals("10", pref("currentLikes"));
		assertEquals("3", pref("user_status"));
		assertEquals(10, pablo.currentLikes);
		assertEquals(3, pablo.accountTypeId);
		assertFalse(server.requested().contains("/api/getCurrentLikes"));
	}

	@Test
	public void aPaidLikesPackIsGrantedByTheServerAndCanBeBoughtAgain() throws Exception {
		Db.User pablo = signedIn("Pablo", "1");
		// Paid, each purchaseScreen answer is RESULT_OK with purchase data, and the product stays
		// owned until consumed.
		billing.setPaid(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoreFragment store = openStore(main);
		buy(main, tab(store, 0, "COMPRAR"), 1);
		// Row 1 is the 60-likes pack: 10 + 60 = 70, shown in both counters and stored on the
		// server.
		waitFor(() -> "70".equals(main.likesText.getText().toString()));
		assertEquals("70", main.creditsText.getText().toString());
		assertEquals(70, pablo.currentLikes);
		// getBuyIntent refuses an owned product, so this second buy only goes through if the first
		// was consumed: 70 + 60 = 130.
		buy(main, tab(store, 0, "COMPRAR"), 1);
		waitFor(() -> "130".equals(pref("currentLikes")));

		// The game's next load shows the server's count: the likes bought are still there.
		store.getView().findViewById(R.id.imgBack).performClick();
		// Counts findNewPeople requests before tapping menu row 0, so the wait below can see that
		// a fresh load happened.
		long loads = server.requested().stream().filter("/api/findNewPeople"::equals).count();
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		waitFor(() -> server.requested().stream().filter("/api/findNewPeople"::equals).count() > loads);
		// After the reload the credits still read 130, so the bought likes survive the server's
		// count.
		waitFor(() -> "130".equals(main.creditsText.getText().toString()));
		assertEquals("130", pref("currentLikes"));
	}

	@Test
	public void aPaidGoldPlanLetsAManAskForAChat() throws Exception {
		Db.User pablo = me("Pablo", "1");
		billing.setPaid(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment gold = tab(openStore(main), 1, "GOLD");
		buy(main, gold, 0);
		// Gold shows as user_status "4" locally and accountTypeId 4 on the server; likes stay at
		// 10.
		waitFor(() -> "4".equals(pref("user_status")));
		assertEquals(4, pablo.accountTypeId);
		assertEquals("10", pref("currentLikes"));
		// Tapping the second plan while already gold brings up a dialog saying so.
		packs(gold).getChildAt(1).findViewById(R.id.containerBuy).performClick();
		assertEquals("Ya eres usuario GOLD", dialogText());

		Db.User ana = new Db.User();
		// The other user is put straight into the stub server's database with a fresh id and sexId
		// "2".
		ana.id = server.db().nextId();
		ana.name = "Ana";
		ana.sexId = "2";
		server.db().users.put(ana.id, ana);
		// As the chat button of her profile opens it (ProfileFragment.openChat).
		UserProfile profile = new UserProfile();
		profile.userId = "" + ana.id;
		profile.name = ana.name;
		// Shown under the same tag the chat helper looks up.
		new ChatFragment(main, profile, 4).show(main.fragmentManager, "ChatActivity.TAG");
		// The send button must be enabled before a message is typed and sent.
		waitFor(() -> chat(main) != null && chat(main).rootView != null && chat(main).rootView.findViewById(R.id.send_chat_message_button).isEnabled());
		((TextView) chat(main).rootView.findViewById(R.id.chat_editText)).setText("Hola Ana, ¿hablamos?");
		chat(main).rootView.findViewById(R.id.send_chat_message_button).performClick();
		waitFor(() -> server.db().chat(pablo.id, ana.id) != null);
		// The chat request is stored on the server with statusId 1.
		assertEquals(1, server.db().chat(pablo.id, ana.id).statusId);
	}

	@Test
	public void aSharedPostGrantsItsLikesACancelledOneNothing() throws Exception {
		signedIn("Pablo", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoreFragment store = openStore(main);
		Fragment likes = tab(store, 0, "COMPRAR");
		assertEquals("COMPARTE CON FACEBOOK Y GANA 20 LIKES", main.shareButton.getText().toString());

		main.shareButton.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.canceled_post), ShadowToast.getTextOfLatestToast());
		// Without an access token the post is cancelled: the canceled_post toast shows and the
		// server is asked nothing.
		assertFalse(server.requested().contains("/api/getCurrentLikes"));

		// With a current access token the share succeeds: 10 + 20 = 30 likes locally and on the
		// server, the share button hides, the likes tab's text turns to pass_to_gold, and no
		// dialog stays up.
		AccessToken.setCurrentAccessToken(new AccessToken("token-pablo", "app", "2002"));
		main.shareButton.performClick();
		waitFor(() -> "Y".equals(pref("share_facebook")));
		assertEquals("30", main.likesText.getText().toString());
		assertEquals(30, server.db().userByEmail("pablo@example.com").currentLikes);
		assertFalse(shown(main.shareButton));
		assertEquals(main.getString(R.string.pass_to_gold), ((TextView) likes.getView().findViewById(R.id.textView21)).getText().toString());
		assertNull(dialogText());
	}
}
