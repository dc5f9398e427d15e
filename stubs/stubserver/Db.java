/*
 * Part of the stub server (see StubServer): everything it knows, in memory. Each area of the
 * backend (Backend and the classes it registers) keeps its records here.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Db {

	public final List<Install> installs = new ArrayList<Install>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Picture> pictures = new LinkedHashMap<Integer, Picture>();
	/** Ids 1 and 2 are the app's own accounts: support, and its notices. */
	public static final int SUPPORT_ID = 1, NOTICES_ID = 2;
	private int nextId = 3;

	public Db() {
		User support = new User();
		support.id = SUPPORT_ID;
		support.name = "Química";
		support.sexId = "2";
		support.accountTypeId = 3;
		users.put(support.id, support);
	}

	public synchronized int nextId() {
		return nextId++;
	}

	public static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The install that holds this hash, or null. */
	public synchronized Install install(String hashSession) {
		for (Install install : installs) {
			if (install.hashSession.equals(hashSession)) {
				return install;
			}
		}
		return null;
	}

	/** The user whose session this token is, or null once logged out or unknown. */
	public synchronized User userBySession(String sessionToken) {
		for (User user : users.values()) {
			if (sessionToken != null && sessionToken.equals(user.sessionToken)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User userByEmail(String email) {
		for (User user : users.values()) {
			if (email != null && email.trim().equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	/** One device's pings to /api/registerInstall; every ping is kept with its typeId. */
	public static final class Install {
		public String hashSession;
		public final List<Ping> pings = new ArrayList<Ping>();
	}

	public static final class Ping {
		public String typeId, brand, model, so, ip, deviceVersion, appVersion;
	}

	public static final class User {
		public int id;
		public String email, password, name;
		/** "1" man, "2" woman; wanted is the sex the user looks for. */
		public String sexId, wanted;
		/** yyyy-MM-dd */
		public String birthDate;
		public String city = "", province = "", country = "ES";
		public double latitude, longitude;
		/** 1 no photo yet, 2 photo under review, 3 with photo, 4 gold. */
		public int accountTypeId = 1;
		public int currentLikes = 10;
		public int personalStatus;
		public String sessionToken, registrationId, facebookId;
		public final List<Integer> pictureIds = new ArrayList<Integer>();
		public long registeredAt = System.currentTimeMillis();

		// Game (GameApi): the likes quota.
		/** When the likes spent to 0 come back (0 while there are likes left). */
		public long likesRefillAt;
		/** The likes of the Facebook share were given (once per user). */
		public boolean shareRewarded;
		/** This user's likes (likeType 1) and dislikes (2), by the id of the one rated. */
		public final Map<Integer, Rating> ratings = new LinkedHashMap<Integer, Rating>();
		/**
		 * The chat requests left today (ChatApi spends them with spendChatRequest); they come
		 * back at chatRequestsRefillAt, a day after the first of them was spent (0: none spent).
		 */
		public int chatRequestsLeft = CHAT_REQUESTS_PER_DAY;
		public long chatRequestsRefillAt;

		/** A day's spent chat requests come back once their day is over (gold users get 5, others 3). */
		public void refillChatRequests(long now) {
			if (chatRequestsRefillAt != 0 && now >= chatRequestsRefillAt) {
				chatRequestsLeft = accountTypeId == 4 ? GOLD_CHAT_REQUESTS_PER_DAY : CHAT_REQUESTS_PER_DAY;
				chatRequestsRefillAt = 0;
			}
		}

		/** Spends one chat request; false when none is left today. */
		public boolean spendChatRequest(long now) {
			refillChatRequests(now);
			if (chatRequestsLeft <= 0) {
				return false;
			}
			if (chatRequestsRefillAt == 0) {
				chatRequestsRefillAt = now + DAY_MILLIS;
			}
			chatRequestsLeft--;
			return true;
		}

		/** Whether this user liked the other one; two users who liked each other are a match. */
		public boolean likes(int otherId) {
			Rating rating = ratings.get(otherId);
			return rating != null && rating.likeType == 1;
		}

		// Profiles (ProfileApi): search preferences, traits.
		/** The search preferences (with wanted, the sex looked for): ages and radius in km. */
		public int preferenceLowerAge = 18, preferenceUpperAge = 55, preferenceRadius = 500;
		/** "About me": the four traits as the app sends them, a JSON array text; null until saved. */
		public String descriptionOptions;
		/** The users this one made favorites, oldest first. */
		public final Set<Integer> favoriteIds = new LinkedHashSet<Integer>();
	}

	public static final class Picture {
		public int id, ownerId;
		public byte[] jpeg;
		public boolean isProfile, isPrivate;
		/**
		 * The review of the picture: "1" pending, "5" approved, "4" denied (the codes the own
		 * profile reads; "2" there is a notice that the team is reviewing it).
		 */
		public String status = "1";
	}

	// Sign in (AuthApi, GraphApi) ---------------------------------------------------------------

	/** Password-recovery keys sent by e-mail, each to the id of its user, until used. */
	public final Map<String, Integer> recoveryKeys = new HashMap<String, Integer>();
	/** The Facebook accounts the graph host knows, by access token. */
	public final Map<String, FacebookAccount> facebookAccounts = new HashMap<String, FacebookAccount>();

	public static final class FacebookAccount {
		public String id, name, email, gender;
		/** The profile picture (JPEG) the graph host serves, made on first request. */
		public byte[] picture;
	}

	/** Makes an account known to the graph host under this access token (a test's own call). */
	public synchronized FacebookAccount setFacebookAccount(String accessToken, String id, String name, String email, String gender) {
		FacebookAccount account = new FacebookAccount();
		account.id = id;
		account.name = name;
		account.email = email;
		account.gender = gender;
		facebookAccounts.put(accessToken, account);
		return account;
	}

	// ------------------------------------------------------------------------------------------

	/** The server's URL of a stored picture. */
	public static String pictureUrl(int pictureId) {
		return "http://localhost:" + StubServer.PORT + "/pictures/" + pictureId + ".jpg";
	}

	/**
	 * The moderators' review of a picture. A profile picture approved makes a user waiting for
	 * it (account type 2) a user with photo (3); denied, a user without photo (1).
	 */
	public synchronized void reviewPicture(int pictureId, boolean approved) {
		Picture picture = pictures.get(pictureId);
		picture.status = approved ? "5" : "4";
		User owner = users.get(picture.ownerId);
		if (picture.isProfile && owner != null && owner.accountTypeId == 2) {
			owner.accountTypeId = approved ? 3 : 1;
			PushApi.send(this, owner, PushApi.notification(true, approved ? "Tu foto ha sido aprobada" : "Tu foto no ha sido aprobada"));
		}
	}

	// Game (GameApi) ----------------------------------------------------------------------------

	public static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	public static final int CHAT_REQUESTS_PER_DAY = 3, GOLD_CHAT_REQUESTS_PER_DAY = 5;
	/** The likes a user gets back after the wait, and those of the Facebook share. */
	public int likesPerRefill = 10, likesShareFacebook = 20;
	/** How long a user who spent all the likes waits for them to come back. */
	public long likesWaitMillis = 12L * 60 * 60 * 1000;
	/** The purchaseTokens of the Google Play purchases granted (each is granted once). */
	public final Set<String> grantedPurchases = new HashSet<String>();

	/** A like (likeType 1) or dislike (2), and when it was given. */
	public static final class Rating {
		public int likeType;
		public long at;
	}

	// Profiles (ProfileApi) -------------------------------------------------------------------

	/** The reports of users: who reported whom, for which reason (the app's categoryId). */
	public final List<Report> reports = new ArrayList<Report>();

	public static final class Report {
		public int reporterId, reportedId, categoryId;
	}

	// Chat (ChatApi) ----------------------------------------------------------------------------

	/** The conversations: matches, chat requests, the support chat. */
	public final List<Chat> chats = new ArrayList<Chat>();
	/** The requests to see a private picture. */
	public final List<PhotoRequest> photoRequests = new ArrayList<PhotoRequest>();
	/** What the users told support (sendFeedback). */
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();

	/** Records a like (in the liker's ratings); the like that answers one received makes a match. */
	public synchronized Chat like(int likerId, int likedId) {
		Rating rating = new Rating();
		rating.likeType = 1;
		rating.at = System.currentTimeMillis();
		users.get(likerId).ratings.put(likedId, rating);
		return match(likerId, likedId);
	}

	/** Two users who liked each other are a match: their conversation starts once; null otherwise. */
	public synchronized Chat match(int userId, int otherId) {
		if (!users.get(userId).likes(otherId) || !users.get(otherId).likes(userId) || chat(userId, otherId) != null) {
			return null;
		}
		Chat match = new Chat();
		match.fromId = userId;
		match.toId = otherId;
		match.isMatch = true;
		match.statusId = 2;
		chats.add(match);
		return match;
	}

	/** A new user's conversation with support, which support opens with a welcome. */
	public synchronized Chat welcome(User user) {
		Chat chat = new Chat();
		chat.fromId = SUPPORT_ID;
		chat.toId = user.id;
		chat.statusId = 2;
		Message message = new Message();
		message.senderId = SUPPORT_ID;
		message.typeId = "1";
		message.text = URLEncoder.encode("Bienvenida a Química", StandardCharsets.UTF_8);
		chat.messages.add(message);
		chats.add(chat);
		return chat;
	}

	/** The conversation of these two users (either way round), or null. */
	public synchronized Chat chat(int userId, int otherId) {
		for (Chat chat : chats) {
			if ((chat.fromId == userId && chat.toId == otherId) || (chat.fromId == otherId && chat.toId == userId)) {
				return chat;
			}
		}
		return null;
	}

	/** The request of askerId to see picture picId, or null. */
	public synchronized PhotoRequest photoRequest(int askerId, int picId) {
		for (PhotoRequest photoRequest : photoRequests) {
			if (photoRequest.askerId == askerId && photoRequest.picId == picId) {
				return photoRequest;
			}
		}
		return null;
	}

	/**
	 * Two users' conversation. A match (isMatch) is open from the start; a chat request goes from
	 * fromId to toId and waits for the answer. statusId is the app's chatStatusId: 1 waiting, 2
	 * accepted (and every match), 3 rejected.
	 */
	public static final class Chat {
		public int fromId, toId;
		public boolean isMatch;
		public int statusId;
		public long startedAt = System.currentTimeMillis();
		public final List<Message> messages = new ArrayList<Message>();
		/** The users who took it off their chats list (deleteRelationship serviceId 7). */
		public final Set<Integer> hiddenFor = new HashSet<Integer>();
	}

	/**
	 * One message: typeId "1" a text, "2" the first message of a chat request, "3" a request to
	 * see the private picture picId. The text is kept as the app sends it (URL-encoded).
	 */
	public static final class Message {
		public int senderId, picId;
		public String text, typeId;
		public long at = System.currentTimeMillis();
		/** Seen by the one it was sent to (getChat). */
		public boolean read;
	}

	/** statusId "1" waiting, "2" accepted (the asker sees the picture), "3" refused. */
	public static final class PhotoRequest {
		public int askerId, ownerId, picId;
		public String statusId = "1";
	}

	public static final class Feedback {
		public int userId;
		public String message, type, so, deviceVersion, appVersion;
	}

	// Settings (SettingsApi) ------------------------------------------------------------------

	/** The accounts deleted, each with the reason the user gave (deleteReasonId) and message. */
	public final List<AccountDeletion> accountDeletions = new ArrayList<AccountDeletion>();

	public static final class AccountDeletion {
		public int userId, reasonId;
		public String email, message;
	}

	// Push (PushApi) ----------------------------------------------------------------------------

	/** The pushes sent to the users' devices (through GCM), oldest first, until a device takes them. */
	public final List<Push> pushes = new ArrayList<Push>();

	/** One push: the data fields GCM hands the app, all strings. */
	public static final class Push {
		public int toId;
		public String registrationId;
		public final Map<String, String> data = new LinkedHashMap<String, String>();
	}

	/** The pushes sent to this registration id, oldest first, taken (as Play services delivers them). */
	public synchronized List<Push> takePushes(String registrationId) {
		List<Push> taken = new ArrayList<Push>();
		for (Push push : pushes) {
			if (push.registrationId.equals(registrationId)) {
				taken.add(push);
			}
		}
		pushes.removeAll(taken);
		return taken;
	}

	/** The user's account type ends (gold, for example): the user has accountTypeId from now on, and is told. */
	public synchronized void endAccountType(User user, int accountTypeId) {
		user.accountTypeId = accountTypeId;
		PushApi.send(this, user, PushApi.expired(user));
	}

	/** A general notification with this text, from the app. */
	public synchronized void sendNotification(User user, String text) {
		PushApi.send(this, user, PushApi.notification(false, text));
	}
}
