/*
 * Part of the stub server (see StubServer): one request's fields, from its query string, a
 * form body or a multipart body, and the files of a multipart body.
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Request {

	public final String path;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(String path, String query, String contentType, byte[] body) throws UnsupportedEncodingException {
		this.path = path;
		parseForm(query);
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), body);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The field's value, or null when the request doesn't send it. */
	public String get(String name) {
		return fields.get(name);
	}

	public String get(String name, String fallback) {
		String value = fields.get(name);
		return value == null ? fallback : value;
	}

	public int getInt(String name, int fallback) {
		try {
			return Integer.parseInt(fields.get(name).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	public double getDouble(String name, double fallback) {
		try {
			return Double.parseDouble(fields.get(name).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	public byte[] file(String name) {
		return files.get(name);
	}

	private void parseForm(String form) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private void parseMultipart(String boundary, byte[] body) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0 || headersStart >= body.length) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = between(headers, "name=\"", "\"");
			if (headers.contains("filename=")) {
				files.put(name, content);
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String between(String text, String from, String to) {
		int i = text.indexOf(from) + from.length();
		return text.substring(i, text.indexOf(to, i));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
