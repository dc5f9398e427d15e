/*
 * Stand-in for Google Play services' fused location provider (play-services-location),
 * LocationServices.FusedLocationApi: see LocationServices.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

	/** The device's most recent fix, or null when it has none. */
	Location getLastLocation(GoogleApiClient client);

	void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

	void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
