/*
 * Part of the stub server (see StubServer): profiles. /api/getProfile answers the signed-in
 * user's own profile: account type, likes left and pictures (pimgs the profile picture, gimgs
 * the gallery), each as the app's PhotoInfo.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class ProfileApi {

	static void register(final StubServer server) {
		server.route("/api/getProfile", request -> getProfile(server.db(), request));
	}

	static JsonObject getProfile(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			return ownProfile(db, user);
		}
	}

	static JsonObject ownProfile(Db db, Db.User user) {
		JsonObject answer = Backend.success();
		answer.addProperty("accountTypeID", "" + user.accountTypeId);
		answer.addProperty("currentLikes", "" + user.currentLikes);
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

	/** A picture as the app's PhotoInfo; isPrivate "1" private, "2" not. */
	static JsonObject photoInfo(Db.Picture picture) {
		JsonObject photo = new JsonObject();
		photo.addProperty("id", "" + picture.id);
		photo.addProperty("status", picture.status);
		photo.addProperty("imageUrl", Db.pictureUrl(picture.id));
		photo.addProperty("isPrivate", picture.isPrivate ? "1" : "2");
		return photo;
	}
}
