/*
 * Stand-in for the MaterialDesign library's Switch (com.gc.materialdesign.views.Switch), which no
 * registry serves: an on/off switch that a tap turns over, drawn as a track with a round thumb on
 * the left (off) or on the right (on). As in the library, a colour given as android:background
 * is the colour of the switch when on.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

public class Switch extends View {

	private boolean check;
	private int onColor = Color.parseColor("#4CAF50");
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() instanceof ColorDrawable) {
			onColor = ((ColorDrawable) getBackground()).getColor();
			setBackground(null);
		}
		setClickable(true);
	}

	public void setChecked(boolean check) {
		this.check = check;
		invalidate();
	}

	public boolean isCheck() {
		return check;
	}

	@Override
	public boolean performClick() {
		setChecked(!check);
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec), resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth(), r = h / 2;
		track.set(0, h / 4, w, h * 3 / 4);
		paint.setColor(check ? onColor : Color.LTGRAY);
		paint.setAlpha(check ? 128 : 255);
		canvas.drawRoundRect(track, h / 4, h / 4, paint);
		paint.setColor(check ? onColor : Color.GRAY);
		canvas.drawCircle(check ? w - r : r, r, r, paint);
	}
}
