/*
 * Stand-in for the app's backend, the maps (geocoding) host and the Facebook graph host: one
 * small HTTP server on this machine, with all its data in memory. The app's url_server,
 * url_maps and url_graph point at it. Tests and the start command run it in their own JVM.
 *
 *   /api/<name>      the backend's endpoints (form or multipart POST), each answered as JSON
 *   /maps/...        geocoding and place predictions from a small table of places
 *   /graph/...       the Facebook graph host: the signed-in account and its picture
 *   /pictures/<id>   the pictures uploaded, served back
 *   /privacy         the privacy policy page
 */
package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {

	/** The port of url_server in the app's strings. */
	public static final int PORT = 18080;

	public interface Endpoint {
		/** Answers a JsonElement, a byte[] served as a JPEG, or a String served as an HTML page. */
		Object handle(Request request) throws Exception;
	}

	private static StubServer instance;

	private final HttpServer http;
	private final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> failing = ConcurrentHashMap.newKeySet();
	private volatile Db db = new Db();

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		Backend.register(this);
		http.start();
	}

	/**
	 * Starts the server on PORT once per JVM; later calls return the running one. Each Robolectric
	 * sandbox (one per graphics mode or SDK) loads this class anew, so the JVM's running server is
	 * kept in the system properties: another sandbox's server is stopped before this one starts.
	 */
	public static synchronized StubServer start() {
		Object running = System.getProperties().get(RUNNING);
		if (instance == null || running != instance.http) {
			if (running instanceof HttpServer) {
				((HttpServer) running).stop(0);
			}
			try {
				instance = new StubServer(PORT);
			} catch (IOException e) {
				throw new IllegalStateException("stub server: port " + PORT + " is taken", e);
			}
			System.getProperties().put(RUNNING, instance.http);
		}
		return instance;
	}

	private static final String RUNNING = "stubserver.running";

	/** Forgets every user, install, picture and message, and the log. */
	public void reset() {
		db = new Db();
		log.clear();
		requested.clear();
		failing.clear();
	}

	/** The next request to the path fails on the server: an HTTP error (500). */
	public void failNext(String path) {
		failing.add(path);
	}

	public Db db() {
		return db;
	}

	/** What the server wrote to its log, such as the links of recovery e-mails. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** The paths asked for since the last reset, in order. */
	public List<String> requested() {
		synchronized (requested) {
			return new ArrayList<String>(requested);
		}
	}

	void writeLog(String line) {
		log.add(line);
		System.out.println("[stub server] " + line);
	}

	/** Routes a path: "/api/login", or a prefix such as "/maps/" for the paths under it. */
	void route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requested.add(path);
		Endpoint endpoint = routes.get(path);
		for (Map.Entry<String, Endpoint> route : routes.entrySet()) {
			if (endpoint == null && route.getKey().endsWith("/") && path.startsWith(route.getKey())) {
				endpoint = route.getValue();
			}
		}
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			if (failing.remove(path)) {
				throw new IllegalStateException("failNext");
			}
			if (endpoint == null) {
				status = 404;
				body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
			} else {
				Object answer = endpoint.handle(new Request(path, exchange.getRequestURI().getRawQuery(),
						exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody())));
				if (answer instanceof byte[]) {
					body = (byte[]) answer;
					type = "image/jpeg";
				} else if (answer instanceof String) {
					body = ((String) answer).getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				} else if (answer == null) {
					status = 404;
					body = new byte[0];
				} else {
					body = ((JsonElement) answer).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			writeLog("error on " + path + ": " + e);
			status = 500;
			body = ("{\"success\":false,\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) != -1; ) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
