/*
 * Stand-in for Google Play services (ConnectionResult): why a GoogleApiClient could not connect.
 * The stand-in's client always connects, so none is made unless a caller makes one.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
