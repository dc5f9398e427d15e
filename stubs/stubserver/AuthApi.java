/*
 * Part of the stub server (see StubServer): sign in and sign up. /api/register makes a user
 * (by e-mail and password, or by Facebook, whose id is then the password the app sends),
 * /api/login checks the credentials and makes a new session, /api/recoverPassword writes the
 * recovery e-mail's link to the server's log, /api/checkKey and /api/changePassword use that
 * link's key. The Facebook graph host is GraphApi.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class AuthApi {

	/** The errorNum of an e-mail already registered, and of wrong credentials or keys. */
	static final int TAKEN_OR_INVALID = 3;

	static void register(final StubServer server) {
		server.route("/api/register", request -> register(server.db(), request));
		server.route("/api/login", request -> login(server.db(), request));
		server.route("/api/recoverPassword", request -> recoverPassword(server, request));
		server.route("/api/checkKey", request -> {
			synchronized (server.db()) {
				return server.db().recoveryKeys.containsKey(request.get("id")) ? Backend.success() : Backend.error(TAKEN_OR_INVALID);
			}
		});
		server.route("/api/changePassword", request -> changePassword(server.db(), request));
		GraphApi.register(server);
	}

	static boolean isFacebook(Request request) {
		return "1".equals(request.get("isFacebook"));
	}

	/** genere "1" is a man, who looks for women ("2"); anyone else looks for men. */
	static Object register(Db db, Request request) {
		synchronized (db) {
			if (db.userByEmail(request.get("email")) != null) {
				return Backend.error(TAKEN_OR_INVALID);
			}
			Db.User user = new Db.User();
			user.id = db.nextId();
			user.email = request.get("email", "").trim();
			if (isFacebook(request)) {
				user.facebookId = request.get("password");
			} else {
				user.password = request.get("password");
			}
			user.name = request.get("firstName");
			user.sexId = request.get("genere");
			user.wanted = "1".equals(user.sexId) ? "2" : "1";
			user.birthDate = isoDate(request.get("dateOfBirth"));
			user.country = request.get("country", "ES");
			user.registrationId = request.get("registrationId");
			user.sessionToken = Db.newToken();
			db.users.put(user.id, user);
			db.welcome(user);

			JsonObject answer = Backend.success();
			answer.addProperty("sessionToken", user.sessionToken);
			answer.addProperty("currentLikes", String.valueOf(user.currentLikes));
			answer.addProperty("myUserId", String.valueOf(user.id));
			answer.addProperty("emailVerified", emailVerified(user));
			return answer;
		}
	}

	/** Wrong e-mail or password (the Facebook id for isFacebook 1) answers errorNum 3. */
	static Object login(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userByEmail(request.get("email"));
			String secret = user == null ? null : isFacebook(request) ? user.facebookId : user.password;
			if (secret == null || !secret.equals(request.get("password"))) {
				return Backend.error(TAKEN_OR_INVALID);
			}
			user.sessionToken = Db.newToken();
			user.registrationId = request.get("registrationId", user.registrationId);

			JsonObject answer = Backend.success();
			answer.addProperty("sessionToken", user.sessionToken);
			answer.addProperty("preferedSex", user.wanted);
			answer.addProperty("nickname", user.name);
			answer.addProperty("accountTypeID", String.valueOf(user.accountTypeId));
			answer.addProperty("currentLikes", String.valueOf(user.currentLikes));
			answer.addProperty("emailVerified", emailVerified(user));
			answer.addProperty("city", user.city);
			answer.addProperty("sexId", user.sexId);
			answer.addProperty("personalStatus", String.valueOf(user.personalStatus));
			answer.addProperty("myUserId", String.valueOf(user.id));
			JsonArray profileImages = new JsonArray();
			for (Integer id : user.pictureIds) {
				Db.Picture picture = db.pictures.get(id);
				if (picture.isProfile) {
					JsonObject image = new JsonObject();
					image.addProperty("id", String.valueOf(picture.id));
					image.addProperty("status", picture.status);
					image.addProperty("imageUrl", Db.pictureUrl(picture.id));
					profileImages.add(image);
				}
			}
			answer.add("pimgs", profileImages);
			return answer;
		}
	}

	/** A Facebook account's e-mail comes verified by Facebook. */
	static String emailVerified(Db.User user) {
		return user.facebookId != null ? "Y" : "N";
	}

	/** The recovery e-mail is its link, written to the log: /password/<key> on this server. */
	static Object recoverPassword(StubServer server, Request request) {
		Db db = server.db();
		String key = Db.newToken();
		synchronized (db) {
			Db.User user = db.userByEmail(request.get("email"));
			if (user == null) {
				return Backend.error(TAKEN_OR_INVALID);
			}
			db.recoveryKeys.put(key, user.id);
			server.writeLog("recovery e-mail to " + user.email + ": http://localhost:" + StubServer.PORT + "/password/" + key);
		}
		return Backend.success();
	}

	/** An unknown or used key answers errorNum 3; two passwords that differ, errorNum 2. */
	static Object changePassword(Db db, Request request) {
		synchronized (db) {
			Integer userId = db.recoveryKeys.get(request.get("id"));
			if (userId == null || db.users.get(userId) == null) {
				return Backend.error(TAKEN_OR_INVALID);
			}
			String password = request.get("pwd", "");
			if (password.length() < 6 || !password.equals(request.get("confirmPwd"))) {
				return Backend.error(2);
			}
			db.users.get(userId).password = password;
			db.recoveryKeys.remove(request.get("id"));
			return Backend.success();
		}
	}

	/** "1990-5-7" as the app sends it becomes "1990-05-07"; null when absent. */
	static String isoDate(String date) {
		if (date == null) {
			return null;
		}
		String[] parts = date.split("-");
		return String.format("%s-%02d-%02d", parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}
}
