/*
 * Loads the app's typeface once and caches it statically; synchronization keeps simultaneous first
 * calls from loading it twice.
 */
package com.android.slidingmenu.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typeface, loaded once from its assets.
 */
public class FontUtils {

	private static Typeface typeface;

	public static synchronized Typeface getTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/OpenSans-Light.ttf");
		}
		return typeface;
	}
}
