/*
 * Stand-in for Google Play services GCM (GoogleCloudMessaging): no Google server is reached
 * here. register gives this device a registration id, kept in the stand-in's own preferences
 * until unregister drops it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final SharedPreferences store;

	private GoogleCloudMessaging(Context context) {
		this.store = context.getApplicationContext().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public synchronized String register(String... senderIds) throws IOException {
		String registrationId = store.getString("registration_id", null);
		if (registrationId == null) {
			registrationId = "gcm-" + UUID.randomUUID();
			store.edit().putString("registration_id", registrationId).commit();
		}
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		store.edit().remove("registration_id").commit();
	}
}
