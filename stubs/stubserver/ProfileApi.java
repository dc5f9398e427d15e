/*
 * Part of the stub server (see StubServer): profiles. /api/getProfile answers the signed-in
 * user's own profile (account type, likes left, traits and pictures: pimgs the profile picture,
 * gimgs the gallery, each as the app's PhotoInfo), or with idOtherUser another user's profile as
 * that user shows it. Favorites, reports, the own pictures' deletion and privacy, and the user's
 * preferences (search and "about me") are here too.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;

final class ProfileApi {

	/** errorNum of a request about a user or a picture that isn't there (or isn't one's own). */
	static final int NOT_FOUND = 2;
	/** errorNum of a second report of the same user by the same user. */
	static final int ALREADY_REPORTED = 3;

	static void register(final StubServer server) {
		server.route("/api/getProfile", request -> getProfile(server.db(), request));
		server.route("/api/setUserFavorite", request -> setUserFavorite(server.db(), request));
		server.route("/api/reportUser", request -> reportUser(server.db(), request));
		server.route("/api/deleteUserPicture", request -> deleteUserPicture(server.db(), request));
		server.route("/api/setPrivatePhoto", request -> setPrivatePhoto(server.db(), request));
		server.route("/api/updateUserPreference", request -> updateUserPreference(server.db(), request));
	}

	static JsonObject getProfile(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			if (request.get("idOtherUser") == null) {
				return ownProfile(db, user);
			}
			Db.User other = db.users.get(request.getInt("idOtherUser", -1));
			return other == null ? Backend.error(NOT_FOUND) : otherProfile(db, user, other);
		}
	}

	static JsonObject ownProfile(Db db, Db.User user) {
		JsonObject answer = Backend.success();
		answer.addProperty("accountTypeID", "" + user.accountTypeId);
		answer.addProperty("currentLikes", "" + user.currentLikes);
		answer.addProperty("descriptionOptions", user.descriptionOptions);
		JsonArray profileImages = new JsonArray();
		JsonArray galleryImages = new JsonArray();
		for (int id : user.pictureIds) {
			Db.Picture picture = db.pictures.get(id);
			(picture.isProfile ? profileImages : galleryImages).add(photoInfo(picture));
		}
		answer.add("pimgs", profileImages);
		answer.add("gimgs", galleryImages);
		return answer;
	}

	/**
	 * Another user's profile as the viewer sees it: its pictures but the denied ones (the private
	 * ones marked so), whether the viewer made it a favorite, whether the two liked each other
	 * (isMatch 1, else 2) and the state of their chat (chatStatusId, 0 before any request).
	 */
	static JsonObject otherProfile(Db db, Db.User viewer, Db.User other) {
		JsonObject answer = Backend.success();
		answer.addProperty("name", other.name);
		answer.addProperty("age", other.birthDate == null ? null : "" + Period.between(LocalDate.parse(other.birthDate), LocalDate.now()).getYears());
		answer.addProperty("city", other.city);
		answer.addProperty("personalStatus", "" + other.personalStatus);
		answer.addProperty("descriptionOptions", other.descriptionOptions);
		answer.addProperty("isFavorite", viewer.favoriteIds.contains(other.id) ? 1 : 2);
		answer.addProperty("isMatch", viewer.likes(other.id) && other.likes(viewer.id) ? 1 : 2);
		Db.Chat chat = db.chat(viewer.id, other.id);
		answer.addProperty("chatStatusId", chat == null ? 0 : chat.statusId);
		JsonArray profileImages = new JsonArray();
		JsonArray galleryImages = new JsonArray();
		for (int id : other.pictureIds) {
			Db.Picture picture = db.pictures.get(id);
			if (!"4".equals(picture.status)) {
				(picture.isProfile ? profileImages : galleryImages).add(photoInfo(picture));
			}
		}
		answer.add("pimgs", profileImages);
		answer.add("gimgs", galleryImages);
		return answer;
	}

	/** A picture as the app's PhotoInfo; isPrivate "1" private, "2" not. */
	static JsonObject photoInfo(Db.Picture picture) {
		JsonObject photo = new JsonObject();
		photo.addProperty("id", "" + picture.id);
		photo.addProperty("status", picture.status);
		photo.addProperty("imageUrl", Db.pictureUrl(picture.id));
		photo.addProperty("avatarUrl", Db.pictureUrl(picture.id));
		photo.addProperty("isPrivate", picture.isPrivate ? "1" : "2");
		return photo;
	}

	/** isFavorite "1" adds otherUserId to the user's favorites, "2" takes it out. */
	static JsonObject setUserFavorite(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			Db.User other = db.users.get(request.getInt("otherUserId", -1));
			if (other == null || other == user) {
				return Backend.error(NOT_FOUND);
			}
			if ("1".equals(request.get("isFavorite"))) {
				if (user.favoriteIds.add(other.id)) {
					PushApi.send(db, other, PushApi.favorite(user));
				}
			} else {
				user.favoriteIds.remove(other.id);
			}
			return Backend.success();
		}
	}

	/** Records the report of otherUserId for categoryId; the same user is reported once. */
	static JsonObject reportUser(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			Db.User other = db.users.get(request.getInt("otherUserId", -1));
			if (other == null) {
				return Backend.error(NOT_FOUND);
			}
			for (Db.Report report : db.reports) {
				if (report.reporterId == user.id && report.reportedId == other.id) {
					return Backend.error(ALREADY_REPORTED);
				}
			}
			Db.Report report = new Db.Report();
			report.reporterId = user.id;
			report.reportedId = other.id;
			report.categoryId = request.getInt("categoryId", 0);
			db.reports.add(report);
			return Backend.success();
		}
	}

	/** Deletes one of the user's own pictures (id); answers how many gallery pictures are left. */
	static JsonObject deleteUserPicture(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			Integer id = request.getInt("id", -1);
			if (!user.pictureIds.contains(id)) {
				return Backend.error(NOT_FOUND);
			}
			user.pictureIds.remove(id);
			db.pictures.remove(id);
			int gallery = 0;
			for (int left : user.pictureIds) {
				gallery += db.pictures.get(left).isProfile ? 0 : 1;
			}
			JsonObject answer = Backend.success();
			answer.addProperty("numGalleryPics", gallery);
			return answer;
		}
	}

	/** isPrivate "1" makes one of the user's own pictures (picId) private, "2" public. */
	static JsonObject setPrivatePhoto(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			int id = request.getInt("picId", -1);
			if (!user.pictureIds.contains(id)) {
				return Backend.error(NOT_FOUND);
			}
			db.pictures.get(id).isPrivate = "1".equals(request.get("isPrivate"));
			return Backend.success();
		}
	}

	/**
	 * Stores the preferences sent, each only when sent: preferenceSex (the sex looked for),
	 * preferenceLowerAge, preferenceUpperAge, preferenceRadius (km), personalStatus, and
	 * descriptionOptions (the "about me" traits).
	 */
	static JsonObject updateUserPreference(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			user.wanted = request.get("preferenceSex", user.wanted);
			user.preferenceLowerAge = request.getInt("preferenceLowerAge", user.preferenceLowerAge);
			user.preferenceUpperAge = request.getInt("preferenceUpperAge", user.preferenceUpperAge);
			user.preferenceRadius = request.getInt("preferenceRadius", user.preferenceRadius);
			user.personalStatus = request.getInt("personalStatus", user.personalStatus);
			user.descriptionOptions = request.get("descriptionOptions", user.descriptionOptions);
			return Backend.success();
		}
	}
}
