/*
 * Drives MainActivity under Robolectric to check the promotion screens reached from the chats
 * list. Each test signs in, opens the chats fragment through the sliding menu, calls
 * handleMenuOption with an option number, and inspects the DialogFragment or plain Dialog that
 * appears. The helpers share the main field, which chats() sets, so chats() must run before
 * screen, closed or storeOnGold. Fragment screens are found by tag in the activity's fragment
 * manager, and the test waits until their view is shown. Plain dialogs are read through
 * ShadowDialog's latest dialog.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.ChatListFragment;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.landing.WantToKnowFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The promotion screens of the chats list and the likes list, and rating the app. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends AppTestCase {

	/**
	 * Set by chats() and read by every other helper; null until chats() has run.
	 */
	private MainActivity main;

	/** Opens the chats from the menu; its promotion row's tap is handleMenuOption(row's option). */
	private ChatListFragment chats() throws Exception {
		// Each call builds a fresh activity, so the screens of one test never carry over into
		// another.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu is opened before the click so the row is taken from a displayed list; position
		// 5 is the entry that leads to the chats.
		main.slidingMenu.showMenu();
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		// The chats list is a child fragment tagged "Messages" inside whatever fragment fills
		// frame_container, so the wait covers both levels; the cast below relies on that tag
		// holding a ChatListFragment.
		waitFor(() -> main.fragmentManager.findFragmentById(R.id.frame_container) != null
				&& main.fragmentManager.findFragmentById(R.id.frame_container).getChildFragmentManager().findFragmentByTag("Messages") != null);
		return (ChatListFragment) main.fragmentManager.findFragmentById(R.id.frame_container).getChildFragmentManager().findFragmentByTag("Messages");
	}

	/** The dialog screen shown under the tag, once its view is on screen. */
	private DialogFragment screen(String tag) throws Exception {
		// Waits for both the fragment and its shown view, so tap and text can look up child views
		// straight afterwards.
		waitFor(() -> main.fragmentManager.findFragmentByTag(tag) != null && shown(main.fragmentManager.findFragmentByTag(tag).getView()));
		return (DialogFragment) main.fragmentManager.findFragmentByTag(tag);
	}

	private void tap(DialogFragment screen, int id) {
		screen.getView().findViewById(id).performClick();
	}

	private String text(DialogFragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}

	private void closed(String tag) throws Exception {
		// Returns once no fragment carries the tag, which is how a dismissed dialog is recognised.
		waitFor(() -> main.fragmentManager.findFragmentByTag(tag) == null);
	}

	/** The store a landing's button opened: on the GOLD tab, over the landing. */
	private void storeOnGold() throws Exception {
		// The store opens as its own tagged dialog over the landing; dismissing it and waiting for
		// its tag to vanish leaves the landing in place for the next tap.
		StoreFragment store = (StoreFragment) screen("DialogStore.TAG");
		assertEquals("GOLD", store.activity.tabHost.getCurrentTabTag());
		store.dismiss();
		closed("DialogStore.TAG");
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when no dialog was shown, when the latest one is no longer showing, or when
		// it lacks the view, so tests can assert with assertNull that a dialog closed.
		TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void theLandingsShowTheirOfferLeadToTheStoreAndClose() throws Exception {
		signedIn("Pablo", "1");
		ChatListFragment chats = chats();

		// Option 7 opens the chat landing; each landing is closed before the next option, so only
		// one landing tag exists at a time.
		chats.handleMenuOption(7);
		DialogFragment chatLanding = screen("DialogFragmentChat.TAG");
		assertEquals(main.getString(R.string.writes_to_all), text(chatLanding, R.id.senderName));
		tap(chatLanding, R.id.btnActiveGold);
		storeOnGold();
		tap(chatLanding, R.id.imgBack);
		closed("DialogFragmentChat.TAG");

		chats.handleMenuOption(3);
		DialogFragment highlight = screen("DialogFragmentHighlightsPhoto.TAG");
		assertEquals(main.getString(R.string.highlight_your_photo), text(highlight, R.id.senderName));
		// The landing's user image is set after the screen appears, so the test waits for a
		// drawable before tapping.
		waitFor(() -> ((ImageView) highlight.getView().findViewById(R.id.imageUserLanding)).getDrawable() != null);
		tap(highlight, R.id.btnHighlightPhoto);
		storeOnGold();
		tap(highlight, R.id.txtOtherMoment);
		closed("DialogFragmentHighlightsPhoto.TAG");

		// The likes list opens this one for a profile of someone who liked the user.
		new WantToKnowFragment(main).show(main.fragmentManager, "DialogFragmentWantToKnow.TAG");
		DialogFragment wantToKnow = screen("DialogFragmentWantToKnow.TAG");
		assertEquals("Descubre quién es", text(wantToKnow, R.id.senderName));
		tap(wantToKnow, R.id.btnActiveGold);
		storeOnGold();
		tap(wantToKnow, R.id.txtOtherMoment);
		closed("DialogFragmentWantToKnow.TAG");
		// Once the last landing closes, the game screen is expected in the main container.
		waitFor(() -> main.fragmentManager.findFragmentById(R.id.frame_container) instanceof GameFragment);
	}

	@Test
	public void theShareLandingGrantsItsLikesThenTheRowSaysItIsDone() throws Exception {
		signedIn("Pablo", "1");
		ChatListFragment chats = chats();
		// A current Facebook access token is set before the share landing opens, so the share runs
		// as a signed-in Facebook user.
		AccessToken.setCurrentAccessToken(new AccessToken("token-pablo", "app", "2002"));
		chats.handleMenuOption(1);
		DialogFragment share = screen("DialogFragmentShareFacebook.TAG");
		assertEquals(main.getString(R.string.share_and_win), text(share, R.id.senderName));
		tap(share, R.id.btnShareFacebook);
		closed("DialogFragmentShareFacebook.TAG");
		// The grant shows as the share_facebook preference turning to "Y"; the credits view then
		// reads 30.
		waitFor(() -> "Y".equals(pref("share_facebook")));
		assertEquals("30", main.creditsText.getText().toString());

		// A second use of the option shows a plain dialog with the done text instead of the share
		// landing, which the null lookup confirms.
		chats.handleMenuOption(1);
		assertEquals(main.getString(R.string.share_facebook_done), dialogText(R.id.text));
		assertNull(main.fragmentManager.findFragmentByTag("DialogFragmentShareFacebook.TAG"));
	}

	@Test
	public void theRatingDialogOpensTheStorePageOrCloses() throws Exception {
		signedIn("Pablo", "1");
		ChatListFragment chats = chats();
		chats.handleMenuOption(8);
		assertEquals(main.getString(R.string.rate_app_title), dialogText(R.id.title));
		// Exit closes the dialog without recording anything: rate_app stays unset, so the option
		// offers the rating again below.
		ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
		assertNull(dialogText(R.id.title));
		assertNull(pref("rate_app"));

		chats.handleMenuOption(8);
		Dialog rating = ShadowDialog.getLatestDialog();
		// Accept dismisses the dialog, starts a VIEW intent for the store page address and stores
		// rate_app as "Y".
		rating.findViewById(R.id.accept).performClick();
		assertTrue(!rating.isShowing());
		Intent page = shadowOf(main).getNextStartedActivity();
		assertNotNull(page);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(main.getString(R.string.url_google_play), page.getDataString());
		assertEquals("Y", pref("rate_app"));

		chats.handleMenuOption(8);
		// With rate_app set, option 8 shows no new dialog: the latest dialog is still the one
		// accepted above.
		assertSame(rating, ShadowDialog.getLatestDialog());
	}
}
