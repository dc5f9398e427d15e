/*
 * Part of the stub server (see StubServer): the people lists of the menu. /api/getMyUsers answers
 * the app's MatchListResponse (results: one UserProfile card per person, newest first):
 * serviceId 1 the people who liked the user and whom the user hasn't rated yet, 2 the user's
 * favorites, 3 the user's matches (the two liked each other). The app's own accounts aren't
 * listed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ListsApi {

	static void register(final StubServer server) {
		server.route("/api/getMyUsers", request -> getMyUsers(server.db(), request));
	}

	static JsonObject getMyUsers(Db db, Request request) {
		synchronized (db) {
			final Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			String serviceId = request.get("serviceId", "");
			List<Db.User> people = new ArrayList<Db.User>();
			if (serviceId.equals("2")) {
				for (int id : user.favoriteIds) {
					people.add(0, db.users.get(id));
				}
			} else if (serviceId.equals("1") || serviceId.equals("3")) {
				boolean matches = serviceId.equals("3");
				for (Db.User other : db.users.values()) {
					if (other.likes(user.id) && (matches ? user.likes(other.id) : !user.ratings.containsKey(other.id))) {
						people.add(other);
					}
				}
				// newest first: by their like, or for a match by the later of the two likes
				people.sort(Comparator.comparingLong((Db.User other) -> -Math.max(other.ratings.get(user.id).at,
						matches ? user.ratings.get(other.id).at : 0)));
			} else {
				return Backend.error(ProfileApi.NOT_FOUND);
			}
			people.removeAll(Collections.singleton(null));
			JsonArray results = new JsonArray();
			for (Db.User other : people) {
				if (other.id <= Db.NOTICES_ID) {
					continue;
				}
				JsonObject card = GameApi.card(db, other);
				card.addProperty("isFavorite", user.favoriteIds.contains(other.id) ? 1 : 2);
				card.addProperty("isMatch", user.likes(other.id) && other.likes(user.id) ? 1 : 2);
				Db.Chat chat = db.chat(user.id, other.id);
				card.addProperty("chatStatusId", chat == null ? 0 : chat.statusId);
				card.addProperty("requestToMe", chat != null && !chat.isMatch && chat.toId == user.id);
				results.add(card);
			}
			JsonObject answer = Backend.success();
			answer.add("results", results);
			return answer;
		}
	}
}
