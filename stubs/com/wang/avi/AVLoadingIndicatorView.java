/*
 * Stand-in for the AVLoadingIndicatorView library (a loading animation): a view that draws a
 * ring of dots, one of them lit, turning while the view is shown.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

	private static final int DOTS = 8;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int step;

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.7f;
		for (int i = 0; i < DOTS; i++) {
			double angle = 2 * Math.PI * i / DOTS;
			paint.setColor(i == step ? Color.parseColor("#e2156c") : Color.LTGRAY);
			canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), radius / 5, paint);
		}
		if (getVisibility() == VISIBLE) {
			step = (step + 1) % DOTS;
			postInvalidateDelayed(120);
		}
	}
}
