/*
 * Stand-in for Google Play services (GoogleApiClient): the connection to Play services that the
 * location API goes through. Play services is taken as present: connect() succeeds and reports
 * onConnected on the main thread, as the real client does once it is bound.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		/** Every API connects: the stand-in serves the location API only, the one callers add. */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** The stand-in's connect never fails, so this listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Builder builder) {
		this.context = builder.context;
		this.callbacks = new ArrayList<>(builder.callbacks);
	}

	public Context getContext() {
		return context;
	}

	/** Connects asynchronously: onConnected follows on the main thread. */
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
					callback.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
