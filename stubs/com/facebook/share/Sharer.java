/*
 * Stand-in for the Facebook SDK (Sharer): the result of a completed share.
 */
package com.facebook.share;

public interface Sharer {

	final class Result {
	}
}
