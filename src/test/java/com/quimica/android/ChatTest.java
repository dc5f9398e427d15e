/*
 * Robolectric tests drive the app's chat screens against a local stub server, whose in-memory Db
 * the tests both seed and inspect. Helpers write users, matches, support chats and messages
 * straight into the Db, while post() acts as another device by calling the server's API with that
 * user's session token. Each test builds MainActivity, opens the chats list or a ChatFragment,
 * then clicks, pulls or long-presses, and uses waitFor to let the asynchronous requests settle. It
 * then checks both the views and the Db or API state. Messages are stored URL-encoded, so
 * decoded() reverses that before text is compared.
 */
package com.quimica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.ChatListFragment;
import com.android.slidingmenu.fragments.GameFragment;
import com.android.slidingmenu.fragments2.ChatTabsFragment;
import com.android.slidingmenu.fragments2.RequestChatFragment;
import com.android.slidingmenu.store.StoreFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.Period;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import stubserver.Db;

/** The chats list, chat requests, a conversation, private photos, options, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestCase {

	/** The app's support account (its chats show the feedback button); id 2 is its notices'. */
	private Db.User support;

	/**
	 * Runs before every test, so supportChat and the feedback test can rely on a non-null support
	 * user.
	 */
	@Before
	public void supportAccounts() {
		// The support user is read from the Db rather than created, so its id is the fixed
		// SUPPORT_ID.
		support = server.db().users.get(Db.SUPPORT_ID);
	}

	/** Another user, with a session and a profile picture, in Madrid. */
	private Db.User user(String name, String sexId) {
		// The id comes from nextId, so each user created in one test differs from the others and
		// from the support account.
		Db.User user = new Db.User();
		user.id = server.db().nextId();
		user.name = name;
		user.sexId = sexId;
		// The fixed birth date is why the conversation test derives the expected age with Period
		// instead of hard-coding it.
		user.birthDate = "1994-01-15";
		user.province = "Madrid";
		// Account type 3 is the default here; asks() raises its asker to 4, which the class
		// comments call gold.
		user.accountTypeId = 3;
		user.sessionToken = Db.newToken();
		// profile() reads pictureIds.get(0), so each user built here needs this picture before a
		// profile can be made for it.
		picture(user, true, false);
		// The user is only visible to the server after this put, so the session token works for
		// post() from here on.
		server.db().users.put(user.id, user);
		return user;
	}

	private Db.Chat match(Db.User a, Db.User b, int minutesAgo) {
		// The like from a alone returns nothing used; the second like, from b, is the call that
		// yields the Chat that both users share.
		server.db().like(a.id, b.id);
		Db.Chat chat = server.db().like(b.id, a.id);
		// Backdating the start lets the chats list order rows by time. For example, a match 120
		// minutes ago with no newer message sorts below one made 10 minutes ago.
		chat.startedAt = ago(minutesAgo);
		return chat;
	}

	/** The conversation with support every user has. */
	private Db.Chat supportChat(Db.User user) {
		Db.Chat chat = new Db.Chat();
		chat.fromId = support.id;
		chat.toId = user.id;
		// Status 2 is the same value an accepted request reaches in the request tests, so this
		// chat opens with sending allowed. Those tests also see 1 for a fresh request and 3 for a
		// rejected or deleted one.
		chat.statusId = 2;
		server.db().chats.add(chat);
		return chat;
	}

	/** A message stored as the app sends it (URL-encoded). */
	private static void message(Db.Chat chat, Db.User from, String text, int minutesAgo, boolean read) throws Exception {
		Db.Message message = new Db.Message();
		message.senderId = from.id;
		message.typeId = "1";
		// Encoding matches what the app sends, so "Hola Bruno" is stored as "Hola+Bruno". The
		// refresh test posts "Otra+cosa" already encoded for the same reason.
		message.text = URLEncoder.encode(text, "UTF-8");
		message.at = ago(minutesAgo);
		message.read = read;
		chat.messages.add(message);
	}

	private static long ago(int minutes) {
		// The L suffix makes the product a long. For example, 3000 minutes gives 180,000,000 ms,
		// which the chats list renders as "2 día(s)".
		return System.currentTimeMillis() - minutes * 60000L;
	}

	/** What another device does: a request to the server with that user's session. */
	private static JsonObject post(Db.User as, String api, String... fields) throws Exception {
		// Fields are read as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on fields[i + 1].
		FormBody.Builder form = new FormBody.Builder().add("sessionToken", as.sessionToken);
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		// Every call goes to the stub server's /api/ path on localhost, the same endpoints the app
		// uses, so the state it changes is the state the app later reads.
		okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:18080/api/" + api).post(form.build()).build();
		// Try-with-resources closes the response after the body is read. A body that isn't a JSON
		// object makes getAsJsonObject throw.
		try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
			return JsonParser.parseString(response.body().string()).getAsJsonObject();
		}
	}

	/** The other user as a profile hands it to the conversation. */
	private static UserProfile profile(Db.User user) {
		UserProfile profile = new UserProfile();
		// Ids are kept as strings in UserProfile, so the long id is turned into text by string
		// concatenation.
		profile.userId = "" + user.id;
		profile.name = user.name;
		profile.avatar = Db.pictureUrl(user.pictureIds.get(0));
		return profile;
	}

	/** Someone (a gold man) asks the user for a chat with a first message, from another device. */
	private Db.User asks(Db.User user, String name) throws Exception {
		// The asker is a man (sex "1") upgraded to account type 4, so the server lets him request
		// chats.
		Db.User asker = user(name, "1");
		asker.accountTypeId = 4;
		// The request is created first, and its opening message follows with type 2. That is the
		// type the app itself stores for a request's first message, as the request-sending test
		// asserts.
		post(asker, "requestChat", "otherUserId", "" + user.id);
		post(asker, "insertNewMessage", "otherUserId", "" + user.id, "message", "Hola, " + user.name, "messageTypeId", "2");
		return asker;
	}

	/** Opens the requests tab from its title. */
	private static RequestChatFragment requests(MainActivity main) throws Exception {
		((View) main.secondaryText.getParent()).performClick();
		// Clicking the tab's title only starts an asynchronous fragment transaction, so the helper
		// waits until the "Request" child fragment exists and is resumed before returning it.
		waitFor(() -> tabs(main).getChildFragmentManager().findFragmentByTag("Request") != null
				&& tabs(main).getChildFragmentManager().findFragmentByTag("Request").isResumed());
		return (RequestChatFragment) tabs(main).getChildFragmentManager().findFragmentByTag("Request");
	}

	/** A message row of the conversation as the screen shows it, scrolled to. */
	private static View shownRow(ChatFragment chat, int position) throws Exception {
		// setSelection scrolls the list, but the rows are laid out later, hence the wait.
		ListView list = messages(chat);
		list.setSelection(position);
		// Child indexes count from the first visible row. For example, position 5 with the first
		// visible row at 3 is child 2.
		waitFor(() -> list.getFirstVisiblePosition() <= position && list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Opens the chats from the menu and waits for the list. */
	private MainActivity openChats() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so the sliding
		// menu exists when it is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.slidingMenu.getMenu().findViewById(R.id.menuList);
		// The sixth menu row opens the chat tabs. The list then fills asynchronously, so the
		// helper waits until the adapter is set.
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		waitFor(() -> chatList(main) != null && chatList(main).listView.getAdapter() != null);
		return main;
	}

	private static ChatTabsFragment tabs(MainActivity main) {
		// This cast throws if another fragment is in the frame, which is why chatList checks the
		// type first.
		return (ChatTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private static ChatListFragment chatList(MainActivity main) {
		Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Returning null instead of throwing lets waitFor poll here while the tabs are still being
		// added.
		return tabs instanceof ChatTabsFragment ? (ChatListFragment) tabs.getChildFragmentManager().findFragmentByTag("Messages") : null;
	}

	/** The list's row at this position, drawn by its adapter. */
	private static View row(ListView list, int position) {
		// Passing a null convertView makes the adapter build a fresh row, the way a row is drawn
		// again after a scroll. The checks therefore cover the adapter's binding, not a cached
		// view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int position(ListView list, Db.User other) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched on otherUserId, not userId; the promotion row carries userId -1.
			if (("" + other.id).equals(((UserProfile) list.getItemAtPosition(i)).otherUserId)) {
				return i;
			}
		}
		// -1 means the other user has no row, which the deletion checks wait for.
		return -1;
	}

	private static void longPress(ListView list, int position) {
		// The listener is invoked directly, without a touch. getChildAt(position) assumes the list
		// is scrolled to its top.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	/** A user's pull down on the list. */
	private static void pull(View swipe) {
		// The drag goes down from y=50 through 150 to 450, 400 px within 100 ms. No ACTION_UP is
		// sent; the tests only need the refresh to start.
		long now = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 450, 0));
	}

	private static ChatFragment conversation(MainActivity main) {
		// ChatFragment is shown as a dialog fragment under this tag, as the profile-style opening
		// in the gold test does.
		return (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatActivity.TAG");
	}

	/** Opens the conversation of a row of the chats list and waits for its messages. */
	private static ChatFragment openRow(MainActivity main, Db.User other) throws Exception {
		ListView list = chatList(main).listView;
		// The row is found by user id, because its position depends on the list's ordering.
		int at = position(list, other);
		list.performItemClick(list.getChildAt(at), at, at);
		return loaded(main);
	}

	private static ChatFragment loaded(MainActivity main) throws Exception {
		// rootView and the messages adapter are set only after the conversation loads, so all
		// three are required before the fragment is used.
		waitFor(() -> conversation(main) != null && conversation(main).rootView != null
				&& messages(conversation(main)).getAdapter() != null);
		return conversation(main);
	}

	private static ListView messages(ChatFragment chat) {
		// rootView is null until the conversation loads, so callers go through loaded() first.
		return (ListView) chat.rootView.findViewById(R.id.listChats);
	}

	/** Types the text and presses send. */
	private static void send(ChatFragment chat, String text) {
		((TextView) chat.rootView.findViewById(R.id.chat_editText)).setText(text);
		// The text is set directly before the click, so the app reads the same value a typed
		// message would give.
		chat.rootView.findViewById(R.id.send_chat_message_button).performClick();
	}

	private static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null is returned when no dialog exists, the latest is hidden, or it has no R.id.text
		// view. Callers use string.equals(...) on the result, so it can be polled without a null
		// pointer.
		TextView text = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.text) : null;
		return text == null ? null : text.getText().toString();
	}

	private static String string(int id, Object... args) {
		// The arguments fill the resource's format placeholders. For example, missing_request with
		// "3" gives the text for three requests left.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static String decoded(Db.Message message) throws Exception {
		// This reverses message(); for example, "Hola+Bruno" comes back as "Hola Bruno".
		return URLDecoder.decode(message.text, "UTF-8");
	}

	private static void clickDialogButton(int id) {
		// Throws NullPointerException if no dialog was ever shown or the button id isn't in the
		// latest one.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	@Test
	public void theChatsListShowsMatchesNewestFirstRefreshesAndDeletesAMatch() throws Exception {
		// Ana is the signed-in user; the others are built as remote users.
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		Db.User carlos = user("Carlos", "1");
		Db.User diego = user("Diego", "1");
		// The support chat's message is 3000 minutes old, so its row shows whole days.
		Db.Chat withSupport = supportChat(ana);
		message(withSupport, support, "Bienvenida a Química", 3000, true);
		Db.Chat withBruno = match(ana, bruno, 120);
		message(withBruno, ana, "Hola Bruno", 60, true);
		message(withBruno, bruno, "¿Qué tal?", 30, false);
		Db.Chat withCarlos = match(ana, carlos, 10);
		message(withCarlos, ana, "Hola Carlos", 5, true);
		// Diego becomes gold so his request is accepted. It goes to the requests tab, not the
		// chats list.
		diego.accountTypeId = 4;
		post(diego, "requestChat", "otherUserId", "" + ana.id);
		post(diego, "insertNewMessage", "otherUserId", "" + ana.id, "message", "Hola, Ana", "messageTypeId", "2");

		MainActivity main = openChats();
		ListView list = chatList(main).listView;
		// Four rows appear: Carlos, Bruno, a promotion row, then support. Diego's pending request
		// is not one of them.
		assertEquals(4, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("Carlos", text(first, R.id.txtNameUser));
		// Ana's own last message gets the "Tú: " prefix, and 5 minutes shows as "5 m".
		assertEquals("Tú: Hola Carlos", text(first, R.id.txtMessage));
		assertEquals("5 m", text(first, R.id.txtDate));
		// Carlos's chat has no unread message, so the counter is hidden. Bruno's single unread one
		// shows "1" below.
		assertEquals(View.GONE, first.findViewById(R.id.txtNumMessages).getVisibility());
		View second = row(list, 1);
		assertEquals("Bruno", text(second, R.id.txtNameUser));
		assertEquals("¿Qué tal?", text(second, R.id.txtMessage));
		assertEquals("1", text(second, R.id.txtNumMessages));
		// The promotion row is the item with userId -1; only non-empty text is checked for it.
		assertEquals("-1", ((UserProfile) list.getItemAtPosition(2)).userId);
		assertTrue(text(row(list, 2), R.id.txtMessage).length() > 0);
		assertEquals(support.name, text(row(list, 3), R.id.txtNameUser));
		// 3000 minutes is 50 hours, shown as 2 whole days.
		assertEquals("2 día(s)", text(row(list, 3), R.id.txtDate));
		// Diego's request is in the requests tab, counted on its badge.
		assertEquals(1, main.personsList.size());
		// The badge counts the one request that personsList holds.
		assertEquals("1", main.secondaryText.getText().toString());
		assertEquals(View.VISIBLE, main.secondaryText.getVisibility());

		// A refresh the server fails (status 500) ends, and the next pull refreshes.
		server.failNext("/api/getAllChats");
		pull(chatList(main).swipeRefreshLayout);
		waitFor(() -> !chatList(main).swipeRefreshLayout.isRefreshing());
		// A second unread message from Bruno makes his chat the newest, so it moves to row 0 with
		// counter "2".
		post(bruno, "insertNewMessage", "otherUserId", "" + ana.id, "message", "Otra+cosa", "messageTypeId", "1");
		pull(chatList(main).swipeRefreshLayout);
		waitFor(() -> text(row(chatList(main).listView, 0), R.id.txtMessage).equals("Otra cosa"));
		assertEquals("2", text(row(chatList(main).listView, 0), R.id.txtNumMessages));

		// A long press on the promotion row offers nothing; on a match, opened before, its deletion.
		ListView refreshed = chatList(main).listView;
		// An unchanged latest dialog shows the long press on the promotion row opened nothing.
		Dialog before = ShadowDialog.getLatestDialog();
		longPress(refreshed, 2);
		assertEquals(before, ShadowDialog.getLatestDialog());
		// Carlos's conversation is opened and closed before the deletion, so the delete happens on
		// a chat already viewed.
		openRow(main, carlos).rootView.findViewById(R.id.imgBack).performClick();
		waitFor(() -> conversation(main) == null);
		// `refreshed` is kept as one reference, so the wait below sees the same list lose Carlos's
		// row.
		longPress(refreshed, position(refreshed, carlos));
		clickDialogButton(R.id.accept);
		waitFor(() -> position(refreshed, carlos) == -1);
		// Deletion removes the chat on the server and also Carlos's like of Ana, so the pair no
		// longer matches.
		assertNull(server.db().chat(ana.id, carlos.id));
		assertFalse(server.db().users.get(carlos.id).likes(ana.id));
	}

	@Test
	public void aConversationShowsBothSidesAndSendsAMessage() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		supportChat(ana);
		Db.Chat chat = match(ana, bruno, 120);
		message(chat, ana, "Hola Bruno", 60, true);
		message(chat, bruno, "Hola Ana", 30, false);
		MainActivity main = openChats();
		ChatFragment conversation = openRow(main, bruno);

		// The age is computed from the birth date the same way, so the assertion holds on any day.
		int age = Period.between(LocalDate.parse(bruno.birthDate), LocalDate.now()).getYears();
		assertEquals("Bruno, " + age + " años", text(conversation.rootView, R.id.senderName));
		assertEquals("Madrid", text(conversation.rootView, R.id.txtProvince));
		ListView list = messages(conversation);
		View mine = row(list, 0), theirs = row(list, 1);
		assertEquals("Hola Bruno", text(mine, R.id.tvBody));
		// Ana's own bubble shows her avatar and keeps the other side's slot INVISIBLE, not GONE,
		// so both sides stay aligned.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.ivProfileMe).getVisibility());
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.ivProfileOther).getVisibility());
		assertEquals("Hola Ana", text(theirs, R.id.tvBody));
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.ivProfileOther).getVisibility());
		// Opening the conversation marks Bruno's unread message as read in the Db.
		assertTrue(chat.messages.get(1).read);

		send(conversation, "Nos vemos mañana");
		// Both the Db and the adapter must reach three messages; either alone could be seen
		// mid-send.
		waitFor(() -> chat.messages.size() == 3 && list.getAdapter().getCount() == 3);
		assertEquals("Nos vemos mañana", decoded(chat.messages.get(2)));
		assertEquals("Nos vemos mañana", text(row(list, 2), R.id.tvBody));
		// The chats list's row shows it as the user's last message.
		ListView chats = chatList(main).listView;
		// The chats list row updates after the send, with the "Tú: " prefix for Ana's message.
		waitFor(() -> text(row(chats, position(chats, bruno)), R.id.txtMessage).equals("Tú: Nos vemos mañana"));
		JsonObject brunosSide = post(bruno, "getChat", "otherUserId", "" + ana.id);
		// In Bruno's view of the chat, the third result's sender is Ana, so the message reached
		// the server as hers.
		assertEquals("" + ana.id, brunosSide.getAsJsonArray("results").get(2).getAsJsonObject().get("senderId").getAsString());

		// A send the server fails (status 500) gives the send button back and says so.
		server.failNext("/api/insertNewMessage");
		send(conversation, "¿Sigues ahí?");
		waitFor(() -> conversation.rootView.findViewById(R.id.send_chat_message_button).isEnabled());
		assertTrue(ShadowToast.showedToast(string(R.string.error_reponse_server)));
	}

	@Test
	public void aWomanAsksForAChatWithAFirstMessageAManIsOfferedGold() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User eric = user("Eric", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// As the chat button of a profile opens it (ProfileFragment.openChat).
		new ChatFragment(main, profile(eric), 4).show(main.fragmentManager, "ChatActivity.TAG");
		ChatFragment conversation = loaded(main);
		// Ana starts with 3 requests left, shown before anything is sent.
		assertEquals(string(R.string.missing_request, "3"), text(conversation.rootView, R.id.txtNumRequest));

		send(conversation, "Hey");
		// "Hey" is refused with a dialog before any request, so no chat exists on the server.
		assertEquals(string(R.string.write_a_longer_message), latestDialogText());
		assertNull(server.db().chat(ana.id, eric.id));

		send(conversation, "Hola Eric, ¿hablamos?");
		waitFor(() -> server.db().chat(ana.id, eric.id) != null && server.db().chat(ana.id, eric.id).messages.size() == 1);
		Db.Chat chat = server.db().chat(ana.id, eric.id);
		// A sent request leaves the chat at status 1 with one type 2 message and spends one
		// request: 3 becomes 2.
		assertEquals(1, chat.statusId);
		assertEquals("2", chat.messages.get(0).typeId);
		assertEquals(2, ana.chatRequestsLeft);
		waitFor(() -> messages(conversation).getAdapter().getCount() == 1);
		// The app shows a confirmation text in place of the sent message.
		assertEquals(string(R.string.send_sucess_message), text(row(messages(conversation), 0), R.id.tvBody));
		// Eric sees the chat as type 2 with the first message. "lastestMessage" is the field name
		// the server returns.
		JsonObject ericsRow = post(eric, "getAllChats").getAsJsonArray("results").get(0).getAsJsonObject();
		assertEquals(2, ericsRow.get("chatTypeId").getAsInt());
		assertEquals("Hola Eric, ¿hablamos?", ericsRow.get("lastestMessage").getAsString());

		// A man who isn't gold gets the gold panel, which leads to the store.
		me("Felix", "1");
		MainActivity felixs = Robolectric.buildActivity(MainActivity.class).setup().get();
		new ChatFragment(felixs, profile(ana), 4).show(felixs.fragmentManager, "ChatActivity.TAG");
		View toAna = loaded(felixs).rootView;
		assertTrue(shown(toAna.findViewById(R.id.containerPassGoldChat)));
		// With the gold panel shown, the send button stays disabled, and the panel's button opens
		// the store dialog.
		assertFalse(toAna.findViewById(R.id.send_chat_message_button).isEnabled());
		toAna.findViewById(R.id.btnPassGoldRequest).performClick();
		waitFor(() -> felixs.getSupportFragmentManager().findFragmentByTag("DialogStore.TAG") instanceof StoreFragment);
	}

	@Test
	public void withNoRequestsLeftTheRequestIsRefusedAndTheWaitIsAskedFor() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User eric = user("Eric", "1");
		// Ana has one request left when the screen loads, so the screen lets her write.
		ana.chatRequestsLeft = 1;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		new ChatFragment(main, profile(eric), 4).show(main.fragmentManager, "ChatActivity.TAG");
		ChatFragment conversation = loaded(main);
		// Spent meanwhile on another device.
		ana.chatRequestsLeft = 0;
		// The refill time is one hour, 3,600,000 ms, ahead.
		ana.chatRequestsRefillAt = System.currentTimeMillis() + 3600000;
		send(conversation, "Hola Eric");
		waitFor(() -> string(R.string.have_exhausted_your_daily_requests).equals(latestDialogText()));
		// The refused request creates no chat.
		assertNull(server.db().chat(ana.id, eric.id));

		clickDialogButton(R.id.accept);
		conversation.dismiss();
		// A reopened chat with no requests left shows the exhausted text and asks the server for
		// the wait time.
		new ChatFragment(main, profile(eric), 4).show(main.fragmentManager, "ChatActivity.TAG");
		ChatFragment again = loaded(main);
		assertEquals(string(R.string.have_exhausted_your_daily_requests), text(again.rootView, R.id.txtNumRequest));
		waitFor(() -> server.requested().contains("/api/getWaitTime"));
	}

	@Test
	public void aRequestOpensFromTheRequestsTabAndAcceptingItOpensTheChat() throws Exception {
		Db.User ana = me("Ana", "2");
		supportChat(ana);
		Db.User diego = asks(ana, "Diego");
		MainActivity main = openChats();
		// Diego's request shows on the badge as "1".
		assertEquals("1", main.secondaryText.getText().toString());
		RequestChatFragment requests = requests(main);
		assertEquals("Diego", text(row(requests.listView, 0), R.id.txtNameUser));
		// The request row shows the first message sent with it.
		assertEquals("Hola, Ana", text(row(requests.listView, 0), R.id.txtMessage));

		requests.listView.performItemClick(requests.listView.getChildAt(0), 0, 0);
		ChatFragment conversation = loaded(main);
		View request = shownRow(conversation, 0);
		View sendButton = conversation.rootView.findViewById(R.id.send_chat_message_button);
		// The request row has accept and reject buttons, and sending is blocked until the request
		// is accepted.
		assertTrue(shown(request.findViewById(R.id.containerButtonsRequestChat)));
		assertFalse(sendButton.isEnabled());
		request.findViewById(R.id.btnAcceptRequestChat).performClick();
		Db.Chat chat = server.db().chat(ana.id, diego.id);
		// Accepting moves the chat to status 2 and re-enables sending; both are awaited because
		// the change is asynchronous.
		waitFor(() -> chat.statusId == 2 && sendButton.isEnabled());
		assertEquals(2, post(diego, "getChat", "otherUserId", "" + ana.id).get("chatStatusId").getAsInt());
		// Accepting also clears the request from personsList and hides the badge.
		assertTrue(main.personsList.isEmpty());
		assertEquals(View.GONE, main.secondaryText.getVisibility());

		send(conversation, "Hola Diego");
		waitFor(() -> chat.messages.size() == 2);
		// Ana's message is the second; Diego's opening request message is the first.
		assertEquals("Hola Diego", decoded(chat.messages.get(1)));
	}

	@Test
	public void rejectingOrDeletingARequestTakesItAwayAndTheEmptyTabLeadsToTheGame() throws Exception {
		Db.User ana = me("Ana", "2");
		supportChat(ana);
		Db.User diego = asks(ana, "Diego");
		Db.User elias = asks(ana, "Elias");
		MainActivity main = openChats();
		// Two requests give badge "2".
		assertEquals("2", main.secondaryText.getText().toString());
		RequestChatFragment requests = requests(main);

		requests.listView.performItemClick(requests.listView.getChildAt(0), 0, 0);
		ChatFragment conversation = loaded(main);
		// Rejecting from inside the conversation closes it and sets status 3, which both sides see
		// through getChat.
		shownRow(conversation, 0).findViewById(R.id.btnRejectRequestChat).performClick();
		waitFor(() -> conversation(main) == null);
		assertEquals(3, post(diego, "getChat", "otherUserId", "" + ana.id).get("chatStatusId").getAsInt());
		assertEquals("1", main.secondaryText.getText().toString());

		// Elias's request now heads the list; a long press offers its deletion, confirmed with the
		// accept button.
		requests.listView.getOnItemLongClickListener().onItemLongClick(requests.listView, requests.listView.getChildAt(0), 0, 0);
		clickDialogButton(R.id.accept);
		waitFor(() -> main.personsList.isEmpty() && shown(requests.rootView.findViewById(R.id.containerNoRequestChat)));
		assertEquals(3, server.db().chat(ana.id, elias.id).statusId);
		// Only the support chat is left on the server, hence the subtraction of one.
		assertEquals(0, post(ana, "getAllChats").getAsJsonArray("results").size() - 1);

		// The empty requests tab's button opens the game in the main frame.
		requests.rootView.findViewById(R.id.btnPLayWalla).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof GameFragment);
	}

	@Test
	public void privatePhotosAreAskedForAndShownOnceTheOwnerAccepts() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		supportChat(ana);
		Db.Chat chat = match(ana, bruno, 60);
		// Both of Bruno's private pictures are counted in the conversation header as "2".
		Db.Picture beach = picture(bruno, false, true);
		picture(bruno, false, true);
		MainActivity main = openChats();
		ChatFragment conversation = openRow(main, bruno);
		View screen = conversation.rootView;
		assertEquals("2", text(screen, R.id.txtNumPrivatePictures));

		screen.findViewById(R.id.imgMoreOptionsChat).performClick();
		GridView grid = (GridView) screen.findViewById(R.id.gridPrivatePhotos);
		waitFor(() -> shown(grid) && grid.getChildAt(1) != null);
		// Choosing the first cell changes its background; the redraw through the adapter below
		// shows the choice is kept in the adapter.
		grid.getChildAt(0).findViewById(R.id.containerDifused).performClick();
		// The chosen photo's cell, drawn again (a scroll), still shows it chosen.
		assertEquals(0xFF4AAFC8, ((ColorDrawable) grid.getAdapter().getView(0, null, grid).findViewById(R.id.containerDifused).getBackground()).getColor());
		// With a photo chosen, the send button sends the photo request instead of text.
		screen.findViewById(R.id.send_chat_message_button).performClick();
		waitFor(() -> chat.messages.size() == 1 && messages(conversation).getAdapter().getCount() == 1);
		// The request starts at status "1" and is posted as a type "3" message. The gallery
		// closes, and the bubble shows the request_send text.
		assertEquals("1", server.db().photoRequest(ana.id, beach.id).statusId);
		assertEquals("3", chat.messages.get(0).typeId);
		assertEquals(string(R.string.request_send), text(row(messages(conversation), 0), R.id.tvBody));
		assertFalse(shown(screen.findViewById(R.id.container_private_gallery_photos)));

		// Bruno sees the picture asked for, and accepts on his device.
		JsonObject asked = post(bruno, "getChat", "otherUserId", "" + ana.id).getAsJsonArray("results").get(0).getAsJsonObject();
		assertEquals(Db.pictureUrl(beach.id), asked.get("imageUrl").getAsString());
		// Status 2 accepts the request. The conversation is reopened so it fetches the new state.
		post(bruno, "responseRequest", "otherUserId", "" + ana.id, "picId", "" + beach.id, "requestStatusId", "2", "requestTypeId", "2");
		screen.findViewById(R.id.imgBack).performClick();
		waitFor(() -> conversation(main) == null);
		View accepted = row(messages(openRow(main, bruno)), 0);
		// After acceptance, the first message shows the picture and the accepted text.
		assertEquals(View.VISIBLE, accepted.findViewById(R.id.imgPrivatePhoto).getVisibility());
		assertEquals(string(R.string.the_picture_accepted), text(accepted, R.id.txtRequestPhotos));
	}

	@Test
	public void theOwnerAcceptsOrRefusesEachPhotoAsked() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		supportChat(ana);
		match(ana, bruno, 60);
		Db.Picture beach = picture(ana, false, true), party = picture(ana, false, true);
		// Bruno asks for both pictures in one map of picture ids, then sends one type 3 message
		// per picture, with its id as the text.
		post(bruno, "requestPrivatePictures", "otherUserId", "" + ana.id, "picsIds", "{\"1\":\"" + beach.id + "\",\"2\":\"" + party.id + "\"}");
		post(bruno, "insertNewMessage", "otherUserId", "" + ana.id, "message", "" + beach.id, "messageTypeId", "3");
		post(bruno, "insertNewMessage", "otherUserId", "" + ana.id, "message", "" + party.id, "messageTypeId", "3");
		MainActivity main = openChats();
		// In the chats list, a photo request appears as fixed text instead of a picture id.
		assertEquals("Solicitud de foto privada", text(row(chatList(main).listView, position(chatList(main).listView, bruno)), R.id.txtMessage));
		ChatFragment conversation = openRow(main, bruno);

		View first = shownRow(conversation, 0);
		assertTrue(shown(first.findViewById(R.id.containerButtonsRequestPhotos)));
		first.findViewById(R.id.btnAcceptRequestPhotos).performClick();
		// Accepting sets the first request to status "2", and btnNoWant sets the second to "3".
		waitFor(() -> "2".equals(server.db().photoRequest(bruno.id, beach.id).statusId));
		shownRow(conversation, 1).findViewById(R.id.btnNoWant).performClick();
		waitFor(() -> "3".equals(server.db().photoRequest(bruno.id, party.id).statusId));
		assertEquals(string(R.string.accepted_picture), text(row(messages(conversation), 0), R.id.txtRequestPhotos));

		JsonArray brunosSide = post(bruno, "getChat", "otherUserId", "" + ana.id).getAsJsonArray("results");
		assertEquals(Db.pictureUrl(beach.id), brunosSide.get(0).getAsJsonObject().get("imageUrl").getAsString());
		// Only the accepted picture's URL reaches Bruno; the refused one has no imageUrl field.
		assertFalse(brunosSide.get(1).getAsJsonObject().has("imageUrl"));
	}

	@Test
	public void theMoreOptionsListReportsTheUser() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		supportChat(ana);
		match(ana, bruno, 60);
		MainActivity main = openChats();
		View screen = openRow(main, bruno).rootView;

		screen.findViewById(R.id.imgMoreVertical).performClick();
		assertTrue(shown(screen.findViewById(R.id.containerMoreVertical)));
		ListView options = (ListView) screen.findViewById(R.id.listOptionChat);
		assertEquals("Solicitar fotos", text(row(options, 0), R.id.txtReason));
		assertEquals("Denunciar", text(row(options, 1), R.id.txtReason));
		// The click is given no view, since only the position is used. Choosing the report option
		// closes the options panel and opens the reasons dialog.
		options.performItemClick(null, 1, 1);
		assertFalse(shown(screen.findViewById(R.id.containerMoreVertical)));

		ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listReport);
		// The reasons are loaded asynchronously, so the first row must exist before it is clicked.
		waitFor(() -> reasons.getChildAt(0) != null);
		reasons.performItemClick(reasons.getChildAt(0), 0, 0);
		// The next dialog, with imgReportPerson, follows the server's reportUser request.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imgReportPerson) != null);
		assertTrue(server.requested().contains("/api/reportUser"));
	}

	@Test
	public void theSupportChatSendsFeedbackButNotAnEmptyOne() throws Exception {
		Db.User ana = me("Ana", "2");
		message(supportChat(ana), support, "Hola, soy Amanda", 60, true);
		MainActivity main = openChats();
		View screen = openRow(main, support).rootView;
		// The support chat hides the more-options container, and btnFeedBack is what it offers
		// instead.
		assertFalse(shown(screen.findViewById(R.id.containerImgMoreOptionsChat)));

		screen.findViewById(R.id.btnFeedBack).performClick();
		Dialog feedback = ShadowDialog.getLatestDialog();
		feedback.findViewById(R.id.btnSend).performClick();
		// An empty comment is refused with a toast, and the dialog stays open.
		assertEquals(string(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.fieldComment)).setText("Quiero ver más gente de Toledo");
		feedback.findViewById(R.id.btnSend).performClick();
		waitFor(() -> string(R.string.send_message_success).equals(latestDialogText()));
		// A sent comment closes the feedback dialog, shows a success dialog, and is stored on the
		// server with Ana's id.
		assertFalse(feedback.isShowing());
		Db.Feedback sent = server.db().feedbacks.get(0);
		assertEquals("Quiero ver más gente de Toledo", sent.message);
		assertEquals(ana.id, sent.userId);
	}

	@Test
	public void anEmojiChosenInThePopupGoesIntoTheText() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		supportChat(ana);
		match(ana, bruno, 60);
		View screen = openRow(openChats(), bruno).rootView;
		EditText input = (EditText) screen.findViewById(R.id.chat_editText);
		input.setText("Hola ");
		// The cursor is at the end of "Hola ", index 5, so the emoji goes there.
		input.setSelection(5);

		screen.findViewById(R.id.emoji_btn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The emoji grid is the second child of the popup's content view.
		GridView emojis = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(1);
		emojis.performItemClick(null, 0, 0);
		// The first emoji's text is inserted at the cursor, after the existing text.
		assertEquals("Hola \uD83D\uDE00", input.getText().toString());
	}

	@Test
	public void afterFiveMessagesFromTheOtherSideTheRatingDialogShowsOnce() throws Exception {
		Db.User ana = me("Ana", "2");
		Db.User bruno = user("Bruno", "1");
		supportChat(ana);
		Db.Chat chat = match(ana, bruno, 60);
		// Bruno's three messages are already read and 47 to 49 minutes old.
		for (int i = 1; i <= 3; i++) {
			message(chat, bruno, "Mensaje " + i, 50 - i, true);
		}
		MainActivity main = openChats();
		ChatFragment conversation = openRow(main, bruno);
		send(conversation, "Uno");
		waitFor(() -> chat.messages.size() == 4 && messages(conversation).getAdapter().getCount() == 4);
		send(conversation, "Dos");
		waitFor(() -> chat.messages.size() == 5 && messages(conversation).getAdapter().getCount() == 5);
		// After Ana's two sends, no rating preference is set yet.
		assertNull(pref("rate_app"));

		// Two more messages bring Bruno's count to five. The conversation is reopened so it loads
		// them.
		message(chat, bruno, "Mensaje 4", 1, false);
		message(chat, bruno, "Mensaje 5", 1, false);
		conversation.rootView.findViewById(R.id.imgBack).performClick();
		waitFor(() -> conversation(main) == null);
		ChatFragment again = openRow(main, bruno);
		send(again, "Tres");
		// The next send sets rate_app to "Y" and shows the rating dialog.
		waitFor(() -> "Y".equals(pref("rate_app")));
		Dialog rating = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.rate_app_title), text(rating.findViewById(android.R.id.content), R.id.title));
		rating.findViewById(R.id.exit).performClick();
		send(again, "Cuatro");
		// The total is 3 + 2 + 2 + 1 + 1 = 9 messages. The rating dialog, closed with exit, is
		// still the latest, so it was not shown again.
		waitFor(() -> chat.messages.size() == 9 && messages(again).getAdapter().getCount() == 9);
		assertEquals(rating, ShadowDialog.getLatestDialog());
	}
}
