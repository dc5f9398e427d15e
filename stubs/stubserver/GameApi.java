/*
 * Part of the stub server (see StubServer): the swipe game and the people lists it shares its
 * search with. /api/findNewPeople finds the people a user may rate (typeId 1 the game's cards and
 * 2 the people near, nearest first; 4 the new people, newest first): of the sex the user wants,
 * within the age preferences and the radius, not rated yet, not oneself, not among oldUsers.
 * /api/setUserLike records a like or dislike, spends one of the user's likes and answers newMatch
 * when the like is mutual. /api/getCurrentLikes answers the likes left and the account type
 * (typeId 1 first grants a Google Play purchase, 2 the Facebook share's likes, once). /api/getWaitTime answers the milliseconds until the likes
 * (serviceId 1) or the day's chat requests (serviceId 2) come back.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GameApi {

	/** The most people one findNewPeople answers. */
	static final int PAGE = 20;
	/** The likes of each likes pack sold on Google Play; the other products (gold_...) make the user gold. */
	static final Map<String, Integer> LIKES_PACKS = Map.of("likes_10", 10, "likes_60", 60, "likes_130", 130);
	static final Set<String> GOLD_PLANS = Set.of("gold_day", "gold_monthly", "gold_quarterly");

	static void register(final StubServer server) {
		server.route("/api/findNewPeople", request -> findNewPeople(server.db(), request));
		server.route("/api/setUserLike", request -> setUserLike(server.db(), request));
		server.route("/api/getCurrentLikes", request -> getCurrentLikes(server.db(), request));
		server.route("/api/getWaitTime", request -> getWaitTime(server.db(), request));
	}

	/** Likes spent to 0 come back once the wait is over. */
	static void refillLikes(Db db, Db.User user, long now) {
		if (user.likesRefillAt != 0 && now >= user.likesRefillAt) {
			user.currentLikes = Math.max(user.currentLikes, db.likesPerRefill);
			user.likesRefillAt = 0;
		}
	}

	/** The sent position (and place, when sent) becomes the user's. */
	static JsonObject findNewPeople(Db db, Request request) {
		long now = System.currentTimeMillis();
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			refillLikes(db, user, now);
			user.latitude = request.getDouble("latitud", user.latitude);
			user.longitude = request.getDouble("longitud", user.longitude);
			user.city = sent(request, "city", user.city);
			user.province = sent(request, "province", user.province);
			user.country = sent(request, "country", user.country);
			final int typeId = request.getInt("typeId", 1);
			Set<String> oldUsers = new HashSet<String>();
			String sentOld = request.get("oldUsers", "").trim();
			if (sentOld.startsWith("{")) {
				for (Map.Entry<String, JsonElement> old : JsonParser.parseString(sentOld).getAsJsonObject().entrySet()) {
					oldUsers.add(old.getValue().getAsString());
				}
			}

			List<Db.User> found = new ArrayList<Db.User>();
			for (Db.User other : db.users.values()) {
				int age = age(other);
				boolean ageFits = age >= user.preferenceLowerAge && (user.preferenceUpperAge >= 55 || age <= user.preferenceUpperAge);
				if (other != user && other.id > Db.NOTICES_ID && other.sexId != null && other.sexId.equals(user.wanted) && ageFits
						&& distanceKm(user, other) <= user.preferenceRadius && !user.ratings.containsKey(other.id)
						&& !oldUsers.contains("" + other.id)) {
					found.add(other);
				}
			}
			final Db.User from = user;
			found.sort(typeId == 4 ? Comparator.comparingLong((Db.User u) -> -u.registeredAt)
					: Comparator.comparingDouble((Db.User u) -> distanceKm(from, u)));

			JsonArray profiles = new JsonArray();
			for (Db.User other : found.subList(0, Math.min(PAGE, found.size()))) {
				profiles.add(card(db, other));
			}
			JsonObject answer = Backend.success();
			answer.addProperty("accountTypeID", "" + user.accountTypeId);
			answer.addProperty("currentLikes", "" + user.currentLikes);
			answer.add("usersProfiles", profiles);
			return answer;
		}
	}

	/** The field as sent, or the fallback when it isn't sent or is empty. */
	private static String sent(Request request, String name, String fallback) {
		String value = request.get(name, "").trim();
		return value.isEmpty() ? fallback : value;
	}

	/** A person as the app's UserProfile: img and avatar are the profile picture. */
	static JsonObject card(Db db, Db.User other) {
		JsonObject card = new JsonObject();
		card.addProperty("userId", "" + other.id);
		card.addProperty("firstName", other.name);
		card.addProperty("name", other.name);
		card.addProperty("age", age(other));
		card.addProperty("sexId", other.sexId);
		card.addProperty("personalStatus", other.personalStatus);
		int gallery = 0;
		for (int id : other.pictureIds) {
			Db.Picture picture = db.pictures.get(id);
			if (picture.isProfile && !picture.status.equals("4")) {
				card.addProperty("img", Db.pictureUrl(id));
				card.addProperty("avatar", Db.pictureUrl(id));
			} else if (!picture.isProfile && !picture.status.equals("4")) {
				gallery++;
			}
		}
		card.addProperty("numGallery", gallery);
		return card;
	}

	/** Whole years since the birth date; -1 without one. */
	static int age(Db.User user) {
		return user.birthDate == null ? -1 : Period.between(LocalDate.parse(user.birthDate), LocalDate.now()).getYears();
	}

	static double distanceKm(Db.User a, Db.User b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	/**
	 * likeType 1 a like, 2 a dislike; either spends one like. With none left nothing is recorded
	 * and currentLikes answers "0". A like of someone who liked the user back answers newMatch
	 * with that person.
	 */
	static JsonObject setUserLike(Db db, Request request) {
		long now = System.currentTimeMillis();
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			Db.User other = db.users.get(request.getInt("likeToId", -1));
			if (other == null || other == user) {
				return Backend.error(1);
			}
			refillLikes(db, user, now);
			JsonObject answer = Backend.success();
			if (user.currentLikes > 0) {
				Db.Rating rating = new Db.Rating();
				rating.likeType = request.getInt("likeType", 2) == 1 ? 1 : 2;
				rating.at = now;
				user.ratings.put(other.id, rating);
				user.currentLikes--;
				if (user.currentLikes == 0) {
					user.likesRefillAt = now + db.likesWaitMillis;
				}
				Db.Rating back = other.ratings.get(user.id);
				if (rating.likeType == 1 && back != null && back.likeType == 1) {
					db.match(user.id, other.id);
					PushApi.send(db, other, PushApi.match(db, user));
					JsonObject match = new JsonObject();
					match.addProperty("idUser", "" + other.id);
					match.addProperty("username", other.name);
					match.addProperty("date_birthday", other.birthDate);
					JsonObject card = card(db, other);
					match.addProperty("picture", card.has("avatar") ? card.get("avatar").getAsString() : null);
					JsonArray matches = new JsonArray();
					matches.add(match);
					answer.add("newMatch", matches);
				} else if (rating.likeType == 1) {
					PushApi.send(db, other, PushApi.like(user, other));
				}
			}
			answer.addProperty("currentLikes", "" + user.currentLikes);
			return answer;
		}
	}

	/**
	 * typeId 1: the Google Play purchase sent as purchaseData (its INAPP_PURCHASE_DATA): a likes
	 * pack's likes or the gold account type (4), once per purchaseToken (errorNum 1 otherwise);
	 * 2: the Facebook share's likes, the first time only; 3 (the wait is over) and none: the likes left.
	 */
	static JsonObject getCurrentLikes(Db db, Request request) {
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			refillLikes(db, user, System.currentTimeMillis());
			if ("1".equals(request.get("typeId")) && !grantPurchase(db, user, request.get("purchaseData", "{}"))) {
				return Backend.error(1);
			}
			if ("2".equals(request.get("typeId")) && !user.shareRewarded) {
				user.shareRewarded = true;
				user.currentLikes += db.likesShareFacebook;
			}
			JsonObject answer = Backend.success();
			answer.addProperty("currentLikes", "" + user.currentLikes);
			answer.addProperty("accountTypeID", "" + user.accountTypeId);
			return answer;
		}
	}

	/** Grants a product of the purchase not granted before; false for an unknown product or a used token. */
	static boolean grantPurchase(Db db, Db.User user, String purchaseData) {
		JsonObject purchase = JsonParser.parseString(purchaseData).getAsJsonObject();
		String product = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
		if (!purchase.has("purchaseToken") || !(LIKES_PACKS.containsKey(product) || GOLD_PLANS.contains(product))
				|| !db.grantedPurchases.add(purchase.get("purchaseToken").getAsString())) {
			return false;
		}
		if (LIKES_PACKS.containsKey(product)) {
			user.currentLikes += LIKES_PACKS.get(product);
		} else {
			user.accountTypeId = 4;
		}
		return true;
	}

	/** serviceId 1: until the likes come back; 2: until the day's chat requests come back; 0 when nothing is awaited. */
	static JsonObject getWaitTime(Db db, Request request) {
		long now = System.currentTimeMillis();
		synchronized (db) {
			Db.User user = db.userBySession(request.get("sessionToken"));
			if (user == null) {
				return Backend.sessionError();
			}
			refillLikes(db, user, now);
			user.refillChatRequests(now);
			long until = "2".equals(request.get("serviceId")) ? user.chatRequestsRefillAt : user.likesRefillAt;
			JsonObject answer = Backend.success();
			answer.addProperty("time", until == 0 ? 0 : until - now);
			return answer;
		}
	}
}
