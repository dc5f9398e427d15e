/*
 * Stand-in for Google Play services location (FusedLocationProviderApi): the fused provider
 * hands on what the device's android.location.LocationManager knows. getLastLocation gives the
 * newest last known fix of its providers; requestLocationUpdates forwards each new fix of every
 * enabled provider (high accuracy) or of the network provider alone (any lower priority), with
 * the shorter of the request's interval and fastest interval as the least time between fixes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known location of the device's providers, or null when none has one. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		removeLocationUpdates(client, listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		registered.put(listener, forward);
		LocationManager manager = locationManager(client);
		long minTime = Math.min(request.getInterval(), request.getFastestInterval());
		for (String provider : manager.getProviders(true)) {
			if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
					|| LocationManager.NETWORK_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, minTime, 0f, forward, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = registered.remove(listener);
		if (forward != null) {
			locationManager(client).removeUpdates(forward);
		}
	}
}
