/*
 * Part of the stub server (see StubServer): the store's rewards. Purchases are Google Play's
 * (the billing stand-in) and never reach the backend. /api/getCurrentLikes with typeId 2 is the
 * reward of a completed Facebook share: CREDITS_SHARE_FACEBOOK likes, once per user; the answer
 * is the user's likes. (The game area's GameApi owns getCurrentLikes; this is its typeId 2 only,
 * until the two are joined.)
 */
package stubserver;

import com.google.gson.JsonObject;

final class StoreApi {

	/** The likes a share earns; the app shows the same default (credits_share_facebook). */
	static final int CREDITS_SHARE_FACEBOOK = 20;

	static void register(final StubServer server) {
		server.route("/api/getCurrentLikes", request -> shareReward(server.db(), request));
	}

	static JsonObject shareReward(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			if ("2".equals(request.get("typeId")) && !user.sharedFacebook) {
				user.sharedFacebook = true;
				user.currentLikes += CREDITS_SHARE_FACEBOOK;
			}
			JsonObject answer = Backend.success();
			answer.addProperty("currentLikes", "" + user.currentLikes);
			return answer;
		}
	}
}
