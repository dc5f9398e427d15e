package com.quimica.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs to itself: it looks for the tab widget in the
 * activity's window (a tab host inside a dialog, the store, has none) and puts the tab
 * indicators on the host instead of its widget. These two shadows shadow nothing, so TabHost and
 * its TabSpec run their own code, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
