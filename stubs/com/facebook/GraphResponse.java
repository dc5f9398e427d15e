/*
 * Stand-in for the Facebook SDK (GraphResponse): the answer of the graph host.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {

	private final String body;

	GraphResponse(String body) {
		this.body = body;
	}

	/** null when the request failed or the answer isn't a JSON object. */
	public JSONObject getJSONObject() {
		try {
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}
}
