/*
 * Part of the stub server (see StubServer): everything it knows, in memory. Each area of the
 * backend (Backend and the classes it registers) keeps its records here.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Db {

	public final List<Install> installs = new ArrayList<Install>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Picture> pictures = new LinkedHashMap<Integer, Picture>();
	private int nextId = 1;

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

		// Profiles (ProfileApi): search preferences, traits.

		// Chat (ChatApi): chat requests left.
		/**
		 * The chat requests left today (requestChat spends one each); they come back at
		 * chatRequestsRefillAt, a day after the first of them was spent (0: none spent).
		 */
		public int chatRequestsLeft = 3;
		public long chatRequestsRefillAt;

		// Settings (SettingsApi).
	}

	public static final class Picture {
		public int id, ownerId;
		public byte[] jpeg;
		public boolean isProfile, isPrivate;
		/** The review of the picture: "1" pending, "2" approved, "4" denied. */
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
		picture.status = approved ? "2" : "4";
		User owner = users.get(picture.ownerId);
		if (picture.isProfile && owner != null && owner.accountTypeId == 2) {
			owner.accountTypeId = approved ? 3 : 1;
		}
	}

	// Game (GameApi) ----------------------------------------------------------------------------

	// Profiles (ProfileApi) -------------------------------------------------------------------

	// Chat (ChatApi) ----------------------------------------------------------------------------

	/**
	 * The likes given (likeType 1), by the id of the one who liked: the ids liked. Two users who
	 * liked each other are a match, which starts their conversation (see like).
	 */
	public final Map<Integer, java.util.Set<Integer>> likes = new HashMap<Integer, java.util.Set<Integer>>();
	/** The conversations: matches, chat requests, the support chat. */
	public final List<Chat> chats = new ArrayList<Chat>();
	/** The requests to see a private picture. */
	public final List<PhotoRequest> photoRequests = new ArrayList<PhotoRequest>();
	/** What the users told support (sendFeedback). */
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();

	/** Records a like; the like that answers one received makes the two a match. */
	public synchronized Chat like(int likerId, int likedId) {
		java.util.Set<Integer> liked = likes.get(likerId);
		if (liked == null) {
			liked = new java.util.HashSet<Integer>();
			likes.put(likerId, liked);
		}
		liked.add(likedId);
		java.util.Set<Integer> back = likes.get(likedId);
		if (back == null || !back.contains(likerId) || chat(likerId, likedId) != null) {
			return null;
		}
		Chat match = new Chat();
		match.fromId = likerId;
		match.toId = likedId;
		match.isMatch = true;
		match.statusId = 2;
		chats.add(match);
		return match;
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
		public final java.util.Set<Integer> hiddenFor = new java.util.HashSet<Integer>();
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

	// Push (PushApi) ----------------------------------------------------------------------------
}
