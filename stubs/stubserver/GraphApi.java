/*
 * Part of the stub server (see StubServer): the Facebook graph host (the app's url_graph,
 * /graph/...). "me" answers the account of the access token with the fields asked for;
 * "<id>/picture" answers the account's profile picture, a JPEG the server draws once, or with
 * redirect=false the picture's URL as {"data":{"url":...}}. A test makes an account known
 * with Db.setFacebookAccount.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class GraphApi {

	static void register(final StubServer server) {
		server.route("/graph/", request -> {
			String[] path = request.path.substring("/graph/".length()).split("/");
			Db db = server.db();
			synchronized (db) {
				if (path.length == 1 && path[0].equals("me")) {
					return me(db.facebookAccounts.get(request.get("access_token")), request.get("fields", "id,name"));
				}
				if (path.length == 2 && path[1].equals("picture")) {
					for (Db.FacebookAccount account : db.facebookAccounts.values()) {
						if (account.id.equals(path[0])) {
							return picture(account, "false".equals(request.get("redirect")));
						}
					}
				}
			}
			return null;
		});
	}

	static JsonObject me(Db.FacebookAccount account, String fields) {
		JsonObject answer = new JsonObject();
		if (account == null) {
			JsonObject error = new JsonObject();
			error.addProperty("message", "Invalid OAuth access token.");
			error.addProperty("type", "OAuthException");
			error.addProperty("code", 190);
			answer.add("error", error);
			return answer;
		}
		for (String field : fields.split(",")) {
			String value = field.equals("id") ? account.id : field.equals("name") ? account.name
					: field.equals("email") ? account.email : field.equals("gender") ? account.gender : null;
			if (value != null) {
				answer.addProperty(field, value);
			}
		}
		return answer;
	}

	static Object picture(Db.FacebookAccount account, boolean asUrl) throws IOException {
		if (asUrl) {
			JsonObject data = new JsonObject();
			data.addProperty("url", "http://localhost:" + StubServer.PORT + "/graph/" + account.id + "/picture");
			JsonObject answer = new JsonObject();
			answer.add("data", data);
			return answer;
		}
		if (account.picture == null) {
			// A head and shoulders on a background, in colours of the account's own.
			BufferedImage image = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setColor(new Color(0x808080 | (account.id.hashCode() & 0x7f7f7f)));
			graphics.fillRect(0, 0, 640, 640);
			graphics.setColor(new Color(0xf0d0b0));
			graphics.fillOval(220, 140, 200, 220);
			graphics.fillOval(120, 400, 400, 400);
			graphics.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			account.picture = jpeg.toByteArray();
		}
		return account.picture;
	}
}
