/*
 * Stand-in for Google Play services' LocationServices (play-services-location): its fused
 * location provider hands on what the device's android.location.LocationManager knows. The last
 * location is the newest last known fix of its providers; updates come from the GPS provider
 * (high accuracy) or the network provider, on the main thread. Like the real one it needs a
 * location permission (LocationManager throws SecurityException without one), and the last
 * location only to a client that has connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

		private final Map<LocationListener, android.location.LocationListener> listening =
				new HashMap<LocationListener, android.location.LocationListener>();

		@Override
		public Location getLastLocation(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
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

		@Override
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			locationManager(client).requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
			listening.put(listener, forward);
		}

		@Override
		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = listening.remove(listener);
			if (forward != null) {
				locationManager(client).removeUpdates(forward);
			}
		}
	};

	private LocationServices() {
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
