/*
 * Helpers that change views' visibility and enabled state, style buttons, and animate a view's
 * height open or shut. The height animations change the layout height on each frame and ask for a
 * new layout.
 */
package com.android.slidingmenu.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

/**
 * Visibility helpers for the screens' views.
 */
public class ViewUtils {

	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	public static void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void makeInvisible(View view) {
		view.setVisibility(View.INVISIBLE);
	}

	public static void setVisible(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Enables or disables the view and everything inside it.
	 */
	public static void setViewState(View view, boolean enabled) {
		view.setEnabled(enabled);
		// Recurses into every child, so nested groups are enabled or disabled down to their
		// leaves.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewState(group.getChildAt(i), enabled);
			}
		}
	}

	public static void styleButton(Button button) {
		// Removing the transformation method drops any all-caps styling, so the text shows as
		// written.
		button.setTransformationMethod(null);
		button.setTypeface(FontUtils.getTypeface(button.getContext()));
	}

	/**
	 * Shrinks the view's height to nothing, then hides it.
	 */
	public static void collapse(final View view) {
		final int initialHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The final frame hides the view instead of setting height 0.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					// Height falls linearly: from 200 px, at time 0.25 it is 200 - 50 = 150.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}
		};
		animation.setDuration(300);
		view.startAnimation(animation);
		// An unmeasured view has nothing to shrink, so it is hidden at once.
		if (initialHeight == 0) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the view, growing it from nothing to its wrapped height.
	 */
	public static void expand(final View view) {
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = view.getMeasuredHeight();
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At time 0.5 a 300 px target gives 150; the last frame sets wrap content so later
				// changes to the content resize the view.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}
		};
		animation.setDuration(300);
		view.startAnimation(animation);
	}
}
