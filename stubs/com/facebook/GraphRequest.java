/*
 * Stand-in for the Facebook SDK (GraphRequest): a GET of the path on the graph host that
 * FacebookSdk was initialised with (the stub server), with the parameters and the access token.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters = new Bundle();

	public GraphRequest(AccessToken accessToken, String graphPath) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Runs on the calling thread; a failed request gives a response without a JSON object. */
	public GraphResponse executeAndWait() {
		Uri.Builder uri = Uri.parse(FacebookSdk.getGraphHost() + "/" + graphPath).buildUpon();
		for (String key : parameters.keySet()) {
			uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
		}
		if (accessToken != null) {
			uri.appendQueryParameter("access_token", accessToken.getToken());
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new GraphResponse(body.toString("UTF-8"));
		} catch (Exception e) {
			return new GraphResponse(null);
		}
	}
}
