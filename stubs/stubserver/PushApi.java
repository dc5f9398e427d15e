/*
 * Part of the stub server (see StubServer): the pushes the backend sends through GCM. No Google
 * server is reached: each push is recorded in Db.pushes under the registration id of the user's
 * device (none for a user without one), where a run takes it and hands it to the app as Play
 * services would. Each event's data fields are those the app's GcmService reads, all strings as
 * GCM delivers them: type (message, like, match, favorite, expired, notification), senderId,
 * sname, payload, dt, image, messageTypeId, chatStatusId, accountTypeId, requestToMe...
 * The endpoints call it: ChatApi insertNewMessage (a message) and responseRequest (a chat request
 * accepted), GameApi setUserLike (a like, or a match when it is mutual), ProfileApi
 * setUserFavorite (a favorite); Db.endAccountType (an account type that ends), Db.sendNotification
 * (a general notification) and Db.reviewPicture (the notices account's word on a photo).
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class PushApi {

	/** Records the push for the user's device; a user without a registration id gets none. */
	static void send(Db db, Db.User to, Map<String, String> data) {
		if (to == null || to.registrationId == null || to.registrationId.isEmpty()) {
			return;
		}
		Db.Push push = new Db.Push();
		push.toId = to.id;
		push.registrationId = to.registrationId;
		push.data.putAll(data);
		synchronized (db) {
			db.pushes.add(push);
		}
	}

	/** The fields of a push of this type from this user (or from the app, when null). */
	private static Map<String, String> push(String type, Db.User from) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("type", type);
		if (from != null) {
			data.put("senderId", "" + from.id);
			data.put("sname", from.name);
		}
		return data;
	}

	/**
	 * A message of the conversation: its text as stored (URL-encoded, as the app sends it), its
	 * type and number, and whether the chat is a request made to the one it goes to. A chat
	 * request's message (type 2) carries the chat's state; a private picture request (type 3) the
	 * picture asked for and the request's state.
	 */
	static Map<String, String> message(Db db, Db.Chat chat, Db.Message message, Db.User to) {
		Map<String, String> data = push("message", db.users.get(message.senderId));
		data.put("payload", message.text);
		data.put("mt", message.typeId);
		data.put("mid", "" + chat.messages.size());
		data.put("dt", ChatApi.date(message.at));
		data.put("messageTypeId", message.typeId);
		data.put("requestToMe", "" + (!chat.isMatch && chat.toId == to.id));
		if (message.typeId.equals("2")) {
			data.put("chatStatusId", "" + chat.statusId);
		} else if (message.typeId.equals("3")) {
			data.put("picId", "" + message.picId);
			data.put("privatePicStatusId", db.photoRequest(message.senderId, message.picId).statusId);
			data.put("imageUrl", Db.pictureUrl(message.picId));
		}
		return data;
	}

	/** The answer to a chat request, to the one who asked: the request's message with the chat's new state. */
	static Map<String, String> answer(Db.Chat chat, Db.User from) {
		Map<String, String> data = push("message", from);
		data.put("payload", chat.messages.isEmpty() ? "" : chat.messages.get(0).text);
		data.put("dt", ChatApi.date(System.currentTimeMillis()));
		data.put("messageTypeId", "2");
		data.put("chatStatusId", "" + chat.statusId);
		data.put("requestToMe", "false");
		return data;
	}

	/** A like, with the account type of the one liked (which decides whether it is announced). */
	static Map<String, String> like(Db.User from, Db.User to) {
		Map<String, String> data = push("like", from);
		data.put("accountTypeId", "" + to.accountTypeId);
		return data;
	}

	/** A match, with the matched person's picture. */
	static Map<String, String> match(Db db, Db.User from) {
		Map<String, String> data = push("match", from);
		data.put("image", ChatApi.avatarUrl(db, from));
		return data;
	}

	static Map<String, String> favorite(Db.User from) {
		return push("favorite", from);
	}

	/** An account type that ended: the one the user has from now on. */
	static Map<String, String> expired(Db.User user) {
		Map<String, String> data = push("expired", null);
		data.put("accountTypeId", "" + user.accountTypeId);
		return data;
	}

	/** A notification with this text, from the app, or from its notices account (Db.NOTICES_ID) when notice. */
	static Map<String, String> notification(boolean notice, String text) {
		Map<String, String> data = push("notification", null);
		if (notice) {
			data.put("senderId", "" + Db.NOTICES_ID);
		}
		data.put("payload", text);
		data.put("dt", ChatApi.date(System.currentTimeMillis()));
		return data;
	}
}
