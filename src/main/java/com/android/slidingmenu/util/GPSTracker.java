package com.android.slidingmenu.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * The device's location providers, read when it is made: canGetLocation() tells whether GPS or
 * the network provider is switched on, so that a fix can come at all.
 */
public class GPSTracker {

	private final boolean canGetLocation;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}
}
