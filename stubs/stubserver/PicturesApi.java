/*
 * Part of the stub server (see StubServer): pictures. /api/uploadPicture stores a JPEG sent as
 * the multipart file "imageUrl"; /pictures/<id>.jpg serves it back.
 */
package stubserver;

final class PicturesApi {

	static void register(final StubServer server) {
		server.route("/api/uploadPicture", request -> upload(server.db(), request));
		server.route("/pictures/", request -> {
			String name = request.path.substring("/pictures/".length()).replace(".jpg", "");
			Db.Picture picture;
			synchronized (server.db()) {
				picture = server.db().pictures.get(Integer.parseInt(name));
			}
			return picture == null ? null : picture.jpeg;
		});
	}

	/**
	 * isProfile "1" makes the picture the user's profile picture, in place of the one before,
	 * pending review; a user without photo then waits for that review (account type 2).
	 * isPrivate "1" marks a gallery picture private.
	 */
	static Object upload(Db db, Request request) {
		byte[] jpeg = request.file("imageUrl");
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			if (jpeg == null || jpeg.length == 0) {
				com.google.gson.JsonObject answer = Backend.success();
				answer.addProperty("success", false);
				answer.addProperty("errorNum", 1);
				return answer;
			}
			Db.Picture picture = new Db.Picture();
			picture.id = db.nextId();
			picture.ownerId = user.id;
			picture.jpeg = jpeg;
			picture.isProfile = "1".equals(request.get("isProfile"));
			picture.isPrivate = "1".equals(request.get("isPrivate"));
			if (picture.isProfile) {
				for (java.util.Iterator<Integer> ids = user.pictureIds.iterator(); ids.hasNext(); ) {
					Integer id = ids.next();
					if (db.pictures.get(id).isProfile) {
						db.pictures.remove(id);
						ids.remove();
					}
				}
				if (user.accountTypeId == 1) {
					user.accountTypeId = 2;
				}
			}
			db.pictures.put(picture.id, picture);
			user.pictureIds.add(picture.id);
		}
		return Backend.success();
	}
}
