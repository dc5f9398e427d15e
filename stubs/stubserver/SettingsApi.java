/*
 * Part of the stub server (see StubServer): settings and the account. /api/updateProfile changes
 * the user's e-mail (key email) or birthday (key dateOfBirth); /api/logout ends the session;
 * /api/deleteAccount records why the user leaves and forgets the user; /privacy is the privacy
 * policy page (url_privacity), with its cookies section at /privacy/cookies.
 */
package stubserver;

import com.google.gson.JsonObject;

final class SettingsApi {

	static void register(final StubServer server) {
		server.route("/api/updateProfile", request -> updateProfile(server.db(), request));
		server.route("/api/logout", request -> logout(server.db(), request));
		server.route("/api/deleteAccount", request -> deleteAccount(server.db(), request));
		server.route("/privacy", request -> PRIVACY_PAGE);
		server.route("/privacy/cookies", request -> COOKIES_PAGE);
	}

	/**
	 * key email: the new e-mail, unless another user has it (errorNum 3); key dateOfBirth:
	 * "yyyy/MM/dd" as the app sends it, kept as yyyy-MM-dd. Another key answers errorNum 2.
	 */
	static JsonObject updateProfile(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			String value = request.get("value", "").trim();
			if ("email".equals(request.get("key"))) {
				Db.User holder = db.userByEmail(value);
				if (value.isEmpty() || holder != null && holder != user) {
					return Backend.error(AuthApi.TAKEN_OR_INVALID);
				}
				user.email = value;
			} else if ("dateOfBirth".equals(request.get("key"))) {
				user.birthDate = AuthApi.isoDate(value.replace('/', '-'));
			} else {
				return Backend.error(2);
			}
			return Backend.success();
		}
	}

	/** The session ends: later requests with its token answer errorNum 100; no more pushes. */
	static JsonObject logout(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			user.sessionToken = null;
			user.registrationId = null;
			return Backend.success();
		}
	}

	/**
	 * Keeps the reason and the message, then forgets the user: the user's pictures, the other
	 * users' ratings and favorites of the user, and the user's conversations and photo requests.
	 */
	static JsonObject deleteAccount(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			Db.AccountDeletion deletion = new Db.AccountDeletion();
			deletion.userId = user.id;
			deletion.email = user.email;
			deletion.reasonId = request.getInt("deleteReasonId", 0);
			deletion.message = request.get("message");
			db.accountDeletions.add(deletion);
			for (Integer pictureId : user.pictureIds) {
				db.pictures.remove(pictureId);
			}
			db.users.remove(user.id);
			for (Db.User other : db.users.values()) {
				other.ratings.remove(user.id);
				other.favoriteIds.remove(user.id);
			}
			db.chats.removeIf(chat -> chat.fromId == user.id || chat.toId == user.id);
			db.photoRequests.removeIf(asked -> asked.askerId == user.id || asked.ownerId == user.id);
			return Backend.success();
		}
	}

	static final String PRIVACY_PAGE = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Política de privacidad</title></head><body>"
			+ "<h1>Política de privacidad de Química</h1>"
			+ "<p>Guardamos los datos que nos das al registrarte (nombre, e-mail, fecha de nacimiento, sexo y fotos)"
			+ " y tu ciudad, para mostrarte a personas cerca de ti y mostrarte a ellas.</p>"
			+ "<p>Tus fotos privadas solo las ve quien tú aceptas. No vendemos tus datos a nadie.</p>"
			+ "<p>Puedes cambiar tus datos en Ajustes y eliminar tu cuenta cuando quieras: la borramos con tus fotos.</p>"
			+ "<p><a href=\"/privacy/cookies\">Uso de cookies</a></p></body></html>";

	static final String COOKIES_PAGE = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">"
			+ "<title>Uso de cookies</title></head><body><h1>Uso de cookies</h1>"
			+ "<p>La aplicación no usa cookies de terceros; solo guarda en tu teléfono tu sesión y tus ajustes.</p>"
			+ "<p><a href=\"/privacy\">Volver a la política de privacidad</a></p></body></html>";
}
