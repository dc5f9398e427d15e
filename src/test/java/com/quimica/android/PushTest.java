/*
 * Checks end to end how pushes from the local stub server reach the app. Another user's actions
 * are posted over HTTP with that user's session, receivePushes delivers what was queued for the
 * signed-in user, and the assertions read the shadow notification manager, the stored counters and
 * preferences, and the views of screens left open. Users live in server.db(): me creates the
 * signed-in user and user() the others. Notifications are looked up by id, as the tests expect
 * them: 1 for messages and chat requests, 2 for likes, 3 for matches and 99 for notices. Screen
 * updates are polled with waitFor because they land after the push is handled.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.ChatListFragment;
import com.android.slidingmenu.fragments2.ChatTabsFragment;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import stubserver.Db;

/** What the backend pushes reaches the user as notifications and on the open screens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestCase {

	/** Another user, with a session and an approved profile picture. */
	private Db.User user(String name, String sexId) {
		// Each other user gets a fresh id, a session token, account type 3 and one picture with
		// status "5", and is put in the shared users map so the server accepts requests made with
		// that token.
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.name = name;
		user.sexId = sexId;
		user.accountTypeId = 3;
		user.sessionToken = Db.newToken();
		picture(user, true, false).status = "5";
		server.db().users.put(user.id, user);
		return user;
	}

	/** What another device does: a request to the server with that user's session. */
	private static void post(Db.User as, String api, String... fields) throws Exception {
		// After the session token, fields must alternate name and value; with an odd count the
		// loop reads past the end of the array and throws ArrayIndexOutOfBoundsException.
		FormBody.Builder form = new FormBody.Builder().add("sessionToken", as.sessionToken);
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:18080/api/" + api).post(form.build()).build();
		// The call is synchronous and its response is closed unread, so the server has handled the
		// action before the next line runs.
		new OkHttpClient().newCall(request).execute().close();
	}

	private static void say(Db.User from, Db.User to, String text) throws Exception {
		// Type 1 is the plain message used by the message test; the chat-request tests send type 2
		// after requestChat.
		post(from, "insertNewMessage", "otherUserId", "" + to.id, "message", text, "messageTypeId", "1");
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	private static String text(Notification notification) {
		// Reads the body text from the notification's extras; a notification without that text
		// throws NullPointerException here.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The count the menu shows beside an entry ("" for none). */
	private static String menuCounter(MainActivity main, int position) {
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		View row = menu.getChildAt(position);
		// Gives "" both when the row isn't laid out yet and when its counter view is hidden, so
		// waitFor can poll it before the menu updates.
		return row != null && row.findViewById(R.id.menuCounter).isShown() ? ((TextView) row.findViewById(R.id.menuCounter)).getText().toString() : "";
	}

	private static ChatListFragment chatList(MainActivity main) {
		Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Gives null while another screen fills the container, so waitFor can poll until the chat
		// tabs appear.
		return tabs instanceof ChatTabsFragment ? (ChatListFragment) tabs.getChildFragmentManager().findFragmentByTag("Messages") : null;
	}

	private static int position(ListView list, Db.User other) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by otherUserId compared as a string; -1 means the user has no row.
			if (("" + other.id).equals(((UserProfile) list.getItemAtPosition(i)).otherUserId)) {
				return i;
			}
		}
		return -1;
	}

	private static String lastMessageOf(ListView list, Db.User other) {
		int at = position(list, other);
		// Builds a fresh row view through the adapter instead of reading an on-screen child, so
		// the text follows the adapter's current data.
		return at == -1 ? null : ((TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.txtMessage)).getText().toString();
	}

	private static ChatFragment conversation(MainActivity main) {
		return (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG");
	}

	private static ListView messages(MainActivity main) {
		return (ListView) conversation(main).rootView.findViewById(R.id.listChats);
	}

	/** Opens the conversation with this person as the chat button of a profile does, and waits for it. */
	private static ChatFragment openChat(MainActivity main, Db.User other) throws Exception {
		UserProfile profile = new UserProfile();
		profile.userId = "" + other.id;
		profile.name = other.name;
		profile.avatar = Db.pictureUrl(other.pictureIds.get(0));
		// Shown under ChatActivity.TAG, the tag that conversation() looks up.
		new ChatFragment(main, profile, 4).show(main.fragmentManager, "ChatActivity.TAG");
		return loaded(main);
	}

	private static ChatFragment loaded(MainActivity main) throws Exception {
		// Ready means the fragment exists, its rootView is inflated and the message list has an
		// adapter.
		waitFor(() -> conversation(main) != null && conversation(main).rootView != null && messages(main).getAdapter() != null);
		return conversation(main);
	}

	@Test
	public void aMessageIsAnnouncedCountedAndShownWhereverTheUserIs() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		// Mutual likes put Bruno among Ana's chats before any message is sent.
		server.db().like(ana.id, bruno.id);
		server.db().like(bruno.id, ana.id);
		// This first activity stays at the game with the menu open, so the chats counter can be
		// read without visiting the chats.
		ActivityController<MainActivity> atTheGame = Robolectric.buildActivity(MainActivity.class).setup();
		atTheGame.get().slidingMenu.showMenu();

		say(bruno, ana, "Hola+Ana");
		receivePushes(ana);
		assertEquals("1", pref("counter_messages"));
		Notification notification = notifications().getNotification(1);
		// Notification 1 carries the stock message text followed by a space and the sender's name.
		assertEquals(string(R.string.message_notification_message_text) + " Bruno", text(notification));
		waitFor(() -> menuCounter(atTheGame.get(), 5).equals("1"));

		// The notification opens the app, where the menu leads to the chats and the message.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		// The pending intent targets MainActivity; the first activity is destroyed and a new one
		// is built with that intent, as a tap on the notification would do.
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		atTheGame.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		waitFor(() -> chatList(main) != null && chatList(main).listView.getAdapter() != null);
		// Posted as "Hola+Ana" in form encoding, the message is expected back with the plus read
		// as a space.
		assertEquals("Hola Ana", lastMessageOf(chatList(main).listView, bruno));

		// The chats list shown follows the next message.
		say(bruno, ana, "%C2%BFCenamos%3F");
		receivePushes(ana);
		waitFor(() -> "¿Cenamos?".equals(lastMessageOf(chatList(main).listView, bruno)));

		// The conversation open with Bruno shows his message at once, and takes its notification away.
		ListView list = chatList(main).listView;
		// Clicks Bruno's row to open the conversation, which then holds the two earlier messages.
		list.performItemClick(list.getChildAt(position(list, bruno)), position(list, bruno), 0);
		loaded(main);
		assertEquals(2, messages(main).getAdapter().getCount());
		say(bruno, ana, "Te+espero");
		receivePushes(ana);
		// Notification 1 still exists straight after the push; once the open conversation shows
		// the third message, it is gone and the counter reads "0".
		assertNotNull(notifications().getNotification(1));
		waitFor(() -> messages(main).getAdapter().getCount() == 3);
		View row = messages(main).getAdapter().getView(2, null, messages(main));
		assertEquals("Te espero", ((TextView) row.findViewById(R.id.tvBody)).getText().toString());
		assertNull(notifications().getNotification(1));
		assertEquals("0", pref("counter_messages"));
	}

	@Test
	public void anAcceptedChatRequestIsAnnouncedAndOpensTheConversation() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User eric = user("Eric", "1");
		post(ana, "requestChat", "otherUserId", "" + eric.id);
		// A chat request followed by a type 2 message; until Eric answers, the conversation's
		// options container stays hidden.
		post(ana, "insertNewMessage", "otherUserId", "" + eric.id, "message", "Hola+Eric", "messageTypeId", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View options = openChat(main, eric).rootView.findViewById(R.id.containerImgMoreOptionsChat);
		assertFalse(shown(options));

		// Eric accepts with requestStatusId 2; Ana's push then announces it, reveals the options
		// and enables the send button.
		post(eric, "responseRequest", "otherUserId", "" + ana.id, "requestStatusId", "2", "requestTypeId", "1");
		receivePushes(ana);
		assertEquals("Eric acepto tu solicitud de chat.", text(notifications().getNotification(1)));
		waitFor(() -> shown(options));
		assertTrue(conversation(main).rootView.findViewById(R.id.send_chat_message_button).isEnabled());
	}

	@Test
	public void aChatRequestReachingTheOpenConversationOffersItsAnswer() throws Exception {
		Db.User eric = me("Eric", "1");
		Db.User ana = user("Ana", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openChat(main, ana);

		post(ana, "requestChat", "otherUserId", "" + eric.id);
		post(ana, "insertNewMessage", "otherUserId", "" + eric.id, "message", "Hola+Eric", "messageTypeId", "2");
		receivePushes(eric);
		// requestToMe arrives as the string "true": the request is Eric's to answer.
		waitFor(() -> messages(main).getAdapter().getCount() == 1);
		// The request arrives as the single row, and that row's answer container is visible.
		View row = messages(main).getAdapter().getView(0, null, messages(main));
		assertEquals(View.VISIBLE, row.findViewById(R.id.containerRequetsChat).getVisibility());
	}

	@Test
	public void likesAndMatchesAreAnnouncedAsTheAccountAndSettingsAllow() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1"), carlos = user("Carlos", "1"), diego = user("Diego", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.slidingMenu.showMenu();

		// A user whose photo is still under review isn't told of likes: her likes counter is cleared.
		ana.accountTypeId = 2;
		// A nonzero counter is set first so that clearing it to "0" can be seen.
		putPref("counter_wallas", "4");
		post(carlos, "setUserLike", "likeToId", "" + ana.id, "likeType", "1");
		receivePushes(ana);
		assertEquals("0", pref("counter_wallas"));
		// No like notification (id 2) is posted for her.
		assertNull(notifications().getNotification(2));

		ana.accountTypeId = 3;
		// Back at account type 3, the same kind of like posts notification 2 with the like text.
		post(bruno, "setUserLike", "likeToId", "" + ana.id, "likeType", "1");
		receivePushes(ana);
		assertEquals(string(R.string.message_notification_like_text), text(notifications().getNotification(2)));

		// Diego likes her back: a match, with his picture, counted beside the matches.
		server.db().like(ana.id, diego.id);
		post(diego, "setUserLike", "likeToId", "" + ana.id, "likeType", "1");
		receivePushes(ana);
		assertEquals("1", pref("counter_matchs"));
		Notification match = notifications().getNotification(3);
		assertEquals(string(R.string.message_notification_match_text), text(match));
		// The large icon is what shows that the match notification carries Diego's picture.
		assertNotNull(match.getLargeIcon());
		waitFor(() -> menuCounter(main, 4).equals("1"));
	}

	@Test
	public void withTheNotificationsOffPushesAreOnlyCounted() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1"), carlos = user("Carlos", "1");
		// With all three notification preferences set to "N", the match and message counters still
		// rise, yet no notification at all is posted.
		for (String key : new String[] {"notification_wallas", "notification_matches", "notification_messages"}) {
			putPref(key, "N");
		}
		// Ana liked Bruno first, so his like is a match; Carlos's like is a plain one.
		server.db().like(ana.id, bruno.id);
		post(bruno, "setUserLike", "likeToId", "" + ana.id, "likeType", "1");
		say(bruno, ana, "Hola");
		post(carlos, "setUserLike", "likeToId", "" + ana.id, "likeType", "1");
		receivePushes(ana);
		assertEquals("1", pref("counter_matchs"));
		assertEquals("1", pref("counter_messages"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void favoritesExpiriesNotificationsAndNotices() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		Robolectric.buildActivity(MainActivity.class).setup();

		// A new favorite: the favorites list is asked for again.
		putPref("request_favorites", "Y");
		post(bruno, "setUserFavorite", "otherUserId", "" + ana.id, "isFavorite", "1");
		receivePushes(ana);
		assertNull(pref("request_favorites"));

		// Gold ends.
		ana.accountTypeId = 4;
		putPref("user_status", "4");
		// The push for the ended type brings user_status from "4" to "3".
		server.db().endAccountType(ana, 3);
		receivePushes(ana);
		assertEquals("3", pref("user_status"));

		server.db().sendNotification(ana, "Novedades en Química");
		receivePushes(ana);
		// The notice is posted as notification 99, whose text is the app name rather than the
		// notice's own words.
		assertEquals(string(R.string.app_name), text(notifications().getNotification(99)));

		// The notices account says her new photo was approved: the app takes her account type from the server.
		ana.accountTypeId = 2;
		putPref("user_status", "2");
		Db.Picture photo = picture(ana, true, false);
		// Approving the picture on the server is what sends the push; user_status is polled
		// because the new type arrives only after the app asks the server.
		server.db().reviewPicture(photo.id, true);
		receivePushes(ana);
		waitFor(() -> "3".equals(pref("user_status")));
	}
}
