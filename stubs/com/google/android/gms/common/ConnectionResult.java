/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base): why a
 * GoogleApiClient failed to connect. The stand-in's client always connects, so none is made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	private ConnectionResult() {
	}
}
