/*
 * Part of the stub server (see StubServer): chats. /api/getAllChats lists the user's
 * conversations (matches, accepted chats, the support chat, and the chat requests waiting for the
 * user's answer), /api/getChat one conversation with its messages, /api/insertNewMessage adds a
 * message, /api/requestChat asks someone who isn't a match for a chat (spending one of the day's
 * requests), /api/responseRequest answers a chat request or a private picture request,
 * /api/getPrivatePictures and /api/requestPrivatePictures show and ask for a user's private
 * pictures, /api/sendFeedback keeps what the user tells support, /api/deleteRelationship takes
 * away a like received (serviceId 4), a match (5) or a chat (7).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.Map;

final class ChatApi {

	/** errorNum of a request about a user, chat or picture that isn't there. */
	static final int NOT_FOUND = 2;
	/** errorNum of a step the conversation's state doesn't allow (no chat yet, already asked...). */
	static final int NOT_ALLOWED = 3;
	/** errorNum of a chat request when none of the day's is left. */
	static final int NO_REQUESTS_LEFT = 4;
	/** errorNum of a chat request by a man who isn't gold. */
	static final int GOLD_NEEDED = 5;
	/** errorNum of empty feedback. */
	static final int EMPTY = 1;

	/** The text of a private picture request as the conversation shows it. */
	static final String PHOTO_REQUEST_TEXT = "Solicitud de foto privada";

	interface Handler {
		Object handle(Db db, Db.User user, Request request) throws Exception;
	}

	static void register(final StubServer server) {
		route(server, "/api/getAllChats", ChatApi::getAllChats);
		route(server, "/api/getChat", ChatApi::getChat);
		route(server, "/api/insertNewMessage", ChatApi::insertNewMessage);
		route(server, "/api/requestChat", ChatApi::requestChat);
		route(server, "/api/responseRequest", ChatApi::responseRequest);
		route(server, "/api/getPrivatePictures", ChatApi::getPrivatePictures);
		route(server, "/api/requestPrivatePictures", ChatApi::requestPrivatePictures);
		route(server, "/api/sendFeedback", ChatApi::sendFeedback);
		route(server, "/api/deleteRelationship", ChatApi::deleteRelationship);
	}

	/** Each endpoint works on the Db, locked, for the user whose session the request holds. */
	private static void route(final StubServer server, String path, final Handler handler) {
		server.route(path, request -> {
			Db db = server.db();
			synchronized (db) {
				Db.User user = db.userBySession(request.get("sessionToken"));
				return user == null ? Backend.sessionError() : handler.handle(db, user, request);
			}
		});
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** The user's profile picture, unless the review denied it; "" without one. */
	static String avatarUrl(Db db, Db.User user) {
		for (int id : user.pictureIds) {
			Db.Picture picture = db.pictures.get(id);
			if (picture.isProfile && !"4".equals(picture.status)) {
				return Db.pictureUrl(id);
			}
		}
		return "";
	}

	/** The chat requests the user has left now: the day's come back once its day is over. */
	static int requestsLeft(Db.User user, long now) {
		user.refillChatRequests(now);
		return user.chatRequestsLeft;
	}

	/**
	 * The user's chats list, each as the app's UserProfile row: chatTypeId 2 for a chat request
	 * waiting for the user's answer (the requests tab), 1 for the others. The user's own requests
	 * not answered yet, rejected ones and those the user took off the list aren't in it.
	 */
	static Object getAllChats(Db db, Db.User user, Request request) {
		JsonArray results = new JsonArray();
		for (Db.Chat chat : db.chats) {
			boolean mine = chat.fromId == user.id || chat.toId == user.id;
			if (!mine || chat.hiddenFor.contains(user.id) || chat.statusId == 3 || (chat.statusId == 1 && chat.fromId == user.id)) {
				continue;
			}
			Db.User other = db.users.get(chat.fromId == user.id ? chat.toId : chat.fromId);
			Db.Message last = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
			int notRead = 0;
			for (Db.Message message : chat.messages) {
				if (message.senderId != user.id && !message.read) {
					notRead++;
				}
			}
			JsonObject row = new JsonObject();
			row.addProperty("otherUserId", "" + other.id);
			row.addProperty("name", other.name);
			row.addProperty("avatarUrl", avatarUrl(db, other));
			row.addProperty("lastestMessage", last == null ? "" : last.text);
			row.addProperty("date", date(last == null ? chat.startedAt : last.at));
			row.addProperty("numberMessageNotRead", "" + notRead);
			row.addProperty("messageTypeId", last == null ? "1" : last.typeId);
			row.addProperty("senderIdLastestMessage", last == null ? 0 : last.senderId);
			row.addProperty("chatTypeId", chat.statusId == 1 ? 2 : 1);
			row.addProperty("isMatch", chat.isMatch ? 1 : 2);
			row.addProperty("chatStatusId", chat.statusId);
			row.addProperty("requestToMe", !chat.isMatch && chat.toId == user.id);
			results.add(row);
		}
		JsonObject answer = Backend.success();
		answer.add("results", results);
		return answer;
	}

	/**
	 * One conversation as the app's HomeResponse: its messages (those of the other user are read
	 * from now on), its state, the other's age and province, how many private pictures the other
	 * has and how many chat requests the user has left. Without a conversation yet, chatStatusId
	 * is 0 and there are no messages.
	 */
	static Object getChat(Db db, Db.User user, Request request) {
		Db.User other = db.users.get(request.getInt("otherUserId", -1));
		if (other == null) {
			return Backend.error(NOT_FOUND);
		}
		Db.Chat chat = db.chat(user.id, other.id);
		JsonArray results = new JsonArray();
		if (chat != null) {
			for (Db.Message message : chat.messages) {
				if (message.senderId != user.id) {
					message.read = true;
				}
				Db.User sender = message.senderId == user.id ? user : other;
				JsonObject row = new JsonObject();
				row.addProperty("msg", message.text);
				row.addProperty("sfid", "");
				row.addProperty("sname", sender.name);
				row.addProperty("dt", date(message.at));
				row.addProperty("senderId", "" + message.senderId);
				row.addProperty("messageTypeId", message.typeId);
				row.addProperty("chatStatusId", chat.statusId);
				if ("3".equals(message.typeId)) {
					Db.PhotoRequest photoRequest = db.photoRequest(message.senderId, message.picId);
					row.addProperty("picId", "" + message.picId);
					row.addProperty("privatePicStatusId", photoRequest.statusId);
					// The owner sees the picture asked for; the asker once the owner accepted.
					if (photoRequest.ownerId == user.id || "2".equals(photoRequest.statusId)) {
						row.addProperty("imageUrl", Db.pictureUrl(message.picId));
					}
				}
				results.add(row);
			}
		}
		int privatePictures = 0;
		for (int id : other.pictureIds) {
			Db.Picture picture = db.pictures.get(id);
			if (picture.isPrivate && !"4".equals(picture.status)) {
				privatePictures++;
			}
		}
		JsonObject answer = Backend.success();
		answer.add("results", results);
		answer.addProperty("chatStatusId", chat == null ? 0 : chat.statusId);
		answer.addProperty("requestToMe", chat != null && !chat.isMatch && chat.toId == user.id);
		answer.addProperty("numChatRequests", requestsLeft(user, System.currentTimeMillis()));
		answer.addProperty("numPrivatePics", privatePictures);
		if (other.birthDate != null) {
			answer.addProperty("age", Period.between(LocalDate.parse(other.birthDate), LocalDate.now()).getYears());
		}
		// The app shows it under the name, as the other's province.
		answer.addProperty("city", other.province);
		return answer;
	}

	/**
	 * Adds a message to the conversation with otherUserId. A text (messageTypeId 1) needs an
	 * open conversation (a match or an accepted chat); the first message of a chat request (2)
	 * the user's request waiting for the answer; a private picture request (3, the message is
	 * the picture's id) a conversation and the request asked with requestPrivatePictures.
	 */
	static Object insertNewMessage(Db db, Db.User user, Request request) {
		Db.User other = db.users.get(request.getInt("otherUserId", -1));
		if (other == null) {
			return Backend.error(NOT_FOUND);
		}
		Db.Chat chat = db.chat(user.id, other.id);
		Db.Message message = new Db.Message();
		message.senderId = user.id;
		message.typeId = request.get("messageTypeId", "1");
		message.text = request.get("message", "");
		if (message.typeId.equals("2")) {
			if (chat == null || chat.statusId != 1 || chat.fromId != user.id || !chat.messages.isEmpty()) {
				return Backend.error(NOT_ALLOWED);
			}
		} else if (message.typeId.equals("3")) {
			message.picId = request.getInt("message", -1);
			Db.PhotoRequest photoRequest = db.photoRequest(user.id, message.picId);
			if (chat == null || photoRequest == null || photoRequest.ownerId != other.id) {
				return Backend.error(NOT_ALLOWED);
			}
			message.text = PHOTO_REQUEST_TEXT;
		} else if (chat == null || chat.statusId != 2) {
			return Backend.error(NOT_ALLOWED);
		}
		chat.messages.add(message);
		chat.hiddenFor.clear();
		PushApi.send(db, other, PushApi.message(db, chat, message, other));
		return Backend.success();
	}

	/**
	 * Asks otherUserId for a chat: only a woman or a gold user may, once per person, spending one
	 * of the day's requests (3, or 5 for gold users; the wait until they come back is
	 * getWaitTime's serviceId 2).
	 */
	static Object requestChat(Db db, Db.User user, Request request) {
		Db.User other = db.users.get(request.getInt("otherUserId", -1));
		if (other == null) {
			return Backend.error(NOT_FOUND);
		}
		if (!"2".equals(user.sexId) && user.accountTypeId != 4) {
			return Backend.error(GOLD_NEEDED);
		}
		if (db.chat(user.id, other.id) != null) {
			return Backend.error(NOT_ALLOWED);
		}
		if (!user.spendChatRequest(System.currentTimeMillis())) {
			return Backend.error(NO_REQUESTS_LEFT);
		}
		Db.Chat chat = new Db.Chat();
		chat.fromId = user.id;
		chat.toId = other.id;
		chat.statusId = 1;
		db.chats.add(chat);
		JsonObject answer = Backend.success();
		answer.addProperty("remainingRequests", user.chatRequestsLeft);
		return answer;
	}

	/**
	 * The user's answer (requestStatusId 2 accept, 3 reject or refuse) to otherUserId's chat
	 * request (requestTypeId 1) or to otherUserId's request to see the user's picture picId
	 * (requestTypeId 2).
	 */
	static Object responseRequest(Db db, Db.User user, Request request) {
		String status = request.get("requestStatusId", "");
		if (!status.equals("2") && !status.equals("3")) {
			return Backend.error(NOT_ALLOWED);
		}
		int otherId = request.getInt("otherUserId", -1);
		if ("2".equals(request.get("requestTypeId"))) {
			Db.PhotoRequest photoRequest = db.photoRequest(otherId, request.getInt("picId", -1));
			if (photoRequest == null || photoRequest.ownerId != user.id) {
				return Backend.error(NOT_FOUND);
			}
			photoRequest.statusId = status;
		} else {
			Db.Chat chat = db.chat(user.id, otherId);
			if (chat == null || chat.isMatch || chat.toId != user.id || chat.statusId != 1) {
				return Backend.error(NOT_FOUND);
			}
			chat.statusId = Integer.parseInt(status);
			if (chat.statusId == 2) {
				PushApi.send(db, db.users.get(chat.fromId), PushApi.answer(chat, user));
			}
		}
		return Backend.success();
	}

	/** otherUserId's private pictures (the review didn't deny), as a JSON text of PhotoInfo. */
	static Object getPrivatePictures(Db db, Db.User user, Request request) {
		Db.User other = db.users.get(request.getInt("otherUserId", -1));
		if (other == null) {
			return Backend.error(NOT_FOUND);
		}
		JsonArray pictures = new JsonArray();
		for (int id : other.pictureIds) {
			Db.Picture picture = db.pictures.get(id);
			if (picture.isPrivate && !"4".equals(picture.status)) {
				pictures.add(ProfileApi.photoInfo(picture));
			}
		}
		JsonObject answer = Backend.success();
		answer.addProperty("gimgs", pictures.toString());
		return answer;
	}

	/**
	 * Asks to see otherUserId's private pictures picsIds (a JSON object of the ids); asking again
	 * for a refused one asks anew.
	 */
	static Object requestPrivatePictures(Db db, Db.User user, Request request) {
		int otherId = request.getInt("otherUserId", -1);
		JsonObject ids = JsonParser.parseString(request.get("picsIds", "{}")).getAsJsonObject();
		for (Map.Entry<String, JsonElement> id : ids.entrySet()) {
			Db.Picture picture = db.pictures.get(id.getValue().getAsInt());
			if (picture == null || picture.ownerId != otherId || !picture.isPrivate) {
				return Backend.error(NOT_FOUND);
			}
		}
		for (Map.Entry<String, JsonElement> id : ids.entrySet()) {
			Db.PhotoRequest photoRequest = db.photoRequest(user.id, id.getValue().getAsInt());
			if (photoRequest == null) {
				photoRequest = new Db.PhotoRequest();
				photoRequest.askerId = user.id;
				photoRequest.ownerId = otherId;
				photoRequest.picId = id.getValue().getAsInt();
				db.photoRequests.add(photoRequest);
			}
			if (photoRequest.statusId.equals("3")) {
				photoRequest.statusId = "1";
			}
		}
		return Backend.success();
	}

	static Object sendFeedback(Db db, Db.User user, Request request) {
		String message = request.get("message", "").trim();
		if (message.isEmpty()) {
			return Backend.error(EMPTY);
		}
		Db.Feedback feedback = new Db.Feedback();
		feedback.userId = user.id;
		feedback.message = message;
		feedback.type = request.get("type");
		feedback.so = request.get("so");
		feedback.deviceVersion = request.get("deviceVersion");
		feedback.appVersion = request.get("appVersion");
		db.feedbacks.add(feedback);
		return Backend.success();
	}

	/**
	 * serviceId 4 takes away otherUserId's like of the user; 5 undoes the match with otherUserId
	 * (both likes and the conversation); 7 takes the chat off the user's list, rejecting it if it
	 * is a request waiting for the user's answer (a new message brings it back).
	 */
	static Object deleteRelationship(Db db, Db.User user, Request request) {
		int otherId = request.getInt("otherUserId", -1);
		String serviceId = request.get("serviceId", "");
		Db.Chat chat = db.chat(user.id, otherId);
		Db.User other = db.users.get(otherId);
		if (serviceId.equals("4")) {
			if (other == null || !other.likes(user.id)) {
				return Backend.error(NOT_FOUND);
			}
			other.ratings.remove(user.id);
		} else if (serviceId.equals("5")) {
			if (chat == null || !chat.isMatch) {
				return Backend.error(NOT_FOUND);
			}
			db.chats.remove(chat);
			other.ratings.remove(user.id);
			user.ratings.remove(otherId);
		} else if (serviceId.equals("7")) {
			if (chat == null) {
				return Backend.error(NOT_FOUND);
			}
			if (!chat.isMatch && chat.toId == user.id && chat.statusId == 1) {
				chat.statusId = 3;
			}
			chat.hiddenFor.add(user.id);
		} else {
			return Backend.error(NOT_ALLOWED);
		}
		return Backend.success();
	}
}
