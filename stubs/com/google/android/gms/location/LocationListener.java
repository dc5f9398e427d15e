/*
 * Stand-in for Google Play services' location listener (play-services-location): hears the
 * fixes asked for with FusedLocationApi.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
