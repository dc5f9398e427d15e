/*
 * Stand-in for the SlidingMenu library (a side menu that slides in over an activity's content),
 * which no registry serves. Attached to an activity, it holds the activity's content and a menu
 * panel on the left that slides in and out.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout contentFrame;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
		contentFrame = new FrameLayout(context);
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The menu panel, inflated from a layout; it takes 80% of the width when shown. */
	public void setMenu(int layoutResId) {
		if (menu != null) {
			removeView(menu);
		}
		menu = View.inflate(getContext(), layoutResId, null);
		menu.setVisibility(GONE);
		menu.setClickable(true);
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
		addView(menu, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
	}

	public View getMenu() {
		return menu;
	}

	/** Moves the activity's content inside the menu's frame. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			contentFrame.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		if (menu != null && !isMenuShowing()) {
			menu.setVisibility(VISIBLE);
			TranslateAnimation slide = new TranslateAnimation(-menu.getLayoutParams().width, 0, 0, 0);
			slide.setDuration(250);
			menu.startAnimation(slide);
		}
	}

	public void showContent() {
		if (menu != null) {
			menu.setVisibility(GONE);
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}
}
