/*
 * Stand-in for the modal dialog library (ModalDialog), which no registry serves: a dialog with
 * a title, a message or a custom view, a background colour, and an entrance effect played over
 * the given duration when it shows.
 */
package com.effects.modal.dialog.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class ModalDialog extends Dialog {

	private CharSequence title;
	private CharSequence message;
	private int duration = 300;
	private ModalAnimation effect = ModalAnimation.Slidetop;
	private View content;

	public ModalDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static ModalDialog getInstance(Context context) {
		return new ModalDialog(context);
	}

	public ModalDialog withTitle(CharSequence title) {
		this.title = title;
		setTitle(title);
		return this;
	}

	public ModalDialog withMessage(CharSequence message) {
		this.message = message;
		return this;
	}

	public ModalDialog setCancelableOnTouchOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
		return this;
	}

	/** 0 leaves the custom view's own background. */
	public ModalDialog withColor(int color) {
		if (color != 0 && content != null) {
			content.setBackgroundColor(color);
		}
		return this;
	}

	public ModalDialog withDuration(int duration) {
		this.duration = duration;
		return this;
	}

	public ModalDialog withEffect(ModalAnimation effect) {
		this.effect = effect;
		return this;
	}

	public ModalDialog setCustomView(int layoutResId, Context context) {
		content = View.inflate(context, layoutResId, null);
		setContentView(content);
		return this;
	}

	@Override
	public void show() {
		if (content == null) {
			android.widget.TextView text = new android.widget.TextView(getContext());
			text.setText(title == null ? message : title + "\n" + message);
			content = text;
			setContentView(content);
		}
		super.show();
		Animation animation = effect == ModalAnimation.Shake
				? new TranslateAnimation(0, 20, 0, 0)
				: new TranslateAnimation(0, 0, -300, 0);
		if (effect == ModalAnimation.Shake) {
			animation.setInterpolator(new CycleInterpolator(5));
		}
		animation.setDuration(duration);
		content.startAnimation(animation);
	}
}
