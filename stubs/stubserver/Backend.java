/*
 * Part of the stub server (see StubServer): the backend's endpoints under /api/, registered by
 * area. registerInstall is here; each other area has its own class.
 */
package stubserver;

import com.google.gson.JsonObject;

final class Backend {

	static void register(final StubServer server) {
		server.route("/api/registerInstall", new StubServer.Endpoint() {
			@Override
			public Object handle(Request request) {
				return registerInstall(server.db(), request);
			}
		});
		PicturesApi.register(server);
		AuthApi.register(server);
		PlacesApi.register(server);
		ProfileApi.register(server);
		GameApi.register(server);
		ChatApi.register(server);
		SettingsApi.register(server);
		ListsApi.register(server);
	}

	/** The answer to a request whose sessionToken no user holds (logged out or unknown). */
	static JsonObject sessionError() {
		return error(100);
	}

	/** A refused request: success false and the errorNum of the reason (each area names its own). */
	static JsonObject error(int errorNum) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", false);
		answer.addProperty("errorNum", errorNum);
		return answer;
	}

	static JsonObject success() {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		answer.addProperty("errorNum", 0);
		return answer;
	}

	/**
	 * Records the ping under its install. A hashSession the server doesn't know (or "false")
	 * starts a new install, whose hash is answered for the app to send back.
	 */
	static JsonObject registerInstall(Db db, Request request) {
		Db.Ping ping = new Db.Ping();
		ping.typeId = request.get("typeId");
		ping.brand = request.get("brand");
		ping.model = request.get("model");
		ping.so = request.get("so");
		ping.ip = request.get("ip");
		ping.deviceVersion = request.get("deviceVersion");
		ping.appVersion = request.get("appVersion");
		JsonObject answer = new JsonObject();
		synchronized (db) {
			Db.Install install = db.install(request.get("hashSession", "false"));
			if (install == null) {
				install = new Db.Install();
				install.hashSession = Db.newToken();
				db.installs.add(install);
				answer.addProperty("hashSession", install.hashSession);
			}
			install.pings.add(ping);
		}
		answer.addProperty("success", true);
		return answer;
	}
}
