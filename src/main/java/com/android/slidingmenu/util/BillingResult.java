package com.android.slidingmenu.util;

/**
 * A Google Play billing answer: its response code (0 is OK) and the message told to the user.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
