/*
 * Stand-in for the Facebook SDK (CallbackManager): holds the login callback that LoginManager
 * answers.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// The stand-in answers the login callback directly; no activity result carries it.
					return false;
				}
			};
		}
	}
}
