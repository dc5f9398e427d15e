/*
 * A static wrapper over one SharedPreferences file named "private" that every method opens, so a
 * key written here is seen by all readers in the app. Writes use commit, which returns only after
 * the write finishes.
 */
package com.android.slidingmenu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	/**
	 * Gives null for a key that is not stored, never a default value; containsKey is built on
	 * this.
	 */
	public static String getString(String key, Context context) {
		SharedPreferences shared = context.getSharedPreferences("private", Context.MODE_PRIVATE);

		String value = null;
		if(shared.contains(key)) {
			value = shared.getString(key, null);
		}

		return value;
	}

	public static void putString(String key, String value, Context context) {
		SharedPreferences shared = context.getSharedPreferences("private", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();

		editor.putString(key, value);
		editor.commit();
	}

	public static void removeString(String key, Context context) {
		SharedPreferences shared = context.getSharedPreferences("private", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();

		editor.remove(key);
		editor.commit();
	}

	public static boolean containsKey(String key, Context context) {
		return getString(key, context) != null;
	}

}
