package com.quimica.android;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabHost shadow looks for the tab widget in the activity's window, so a tab
 * host inside a dialog (the store) has none. This one lets TabHost answer as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowTabHost {

	@RealObject
	private TabHost realTabHost;

	@Implementation
	protected TabWidget getTabWidget() {
		return ReflectionHelpers.getField(realTabHost, "mTabWidget");
	}
}
