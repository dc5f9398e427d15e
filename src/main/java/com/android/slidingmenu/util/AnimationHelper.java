/*
 * Runs short one-off view animations: fades, slides and scale pulses, each built fresh and started
 * on the given view. Methods that show a view make it visible before its animation starts, and
 * fadeOut hides its view only once the fade has ended. No state is kept between calls.
 */
package com.android.slidingmenu.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Short animations of the screens' views.
 */
public class AnimationHelper {

	/**
	 * Sets the view visible first so that the fade from transparent to opaque can be seen.
	 */
	public static void fadeIn(View view, int duration) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * Fades the view out, then hides it.
	 */
	public static void fadeOut(final View view, int duration) {
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			// Without fill-after, the view returns to full opacity when the animation ends, so
			// hiding it here keeps it from flashing back.
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Slides the view up into place while it fades in.
	 */
	public static void animateIn(View view, int duration) {
		view.setVisibility(View.VISIBLE);
		// The view starts half its height plus 50 px below its place; at height 200 it starts 150
		// px down, and an unmeasured view of height 0 starts 50 px down.
		TranslateAnimation animation = new TranslateAnimation(0, 0, view.getHeight() / 2f + 50, 0);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * Shows the view, dropping it from above.
	 */
	public static void animateAppear(Context context, View view) {
		view.setVisibility(View.VISIBLE);
		// At height 100 the view starts 150 px above its place and slides down to it.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -view.getHeight() - 50, 0);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * A quick press: the view shrinks a little and comes back.
	 */
	public static void animateClick(Context context, View view) {
		// With one reverse repeat the view shrinks to 90% in 150 ms and grows back in 150 ms more.
		scale(view, 0.9f, 150, 1);
	}

	/**
	 * Grows the view to 120% and back, 400 ms in all.
	 */
	public static void animateScale(Context context, View view) {
		scale(view, 1.2f, 200, 1);
	}

	public static void bounce(Context context, View view) {
		// Starts at 140% about the centre and settles to full size, bouncing as it lands.
		ScaleAnimation animation = new ScaleAnimation(1.4f, 1f, 1.4f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new BounceInterpolator());
		animation.setDuration(600);
		view.startAnimation(animation);
	}

	/**
	 * repeats counts extra runs; each repeat plays backwards, so with 1 the view returns to its
	 * starting scale.
	 */
	private static void scale(View view, float factor, int duration, int repeats) {
		ScaleAnimation animation = new ScaleAnimation(1f, factor, 1f, factor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setRepeatCount(repeats);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
	}
}
