/*
 * Stand-in for the RangeBar library (a seek bar with one or two pins on ticks), which no
 * registry serves: ticks from tickStart to tickEnd by tickInterval; in range mode a left and a
 * right pin, otherwise only the right one. A touch moves the nearest pin to the nearest tick and
 * tells the listener.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

	public interface OnRangeBarChangeListener {
		void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
	}

	private final float tickStart, tickEnd, tickInterval;
	private final boolean isRangeBar;
	private int leftIndex, rightIndex;
	private int barColor = Color.LTGRAY, pinColor = Color.DKGRAY, connectingLineColor = Color.DKGRAY, selectorColor = Color.DKGRAY;
	private float barWeight = 2, connectingLineWeight = 4, tickHeight = 4;
	private OnRangeBarChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
		tickStart = a.getFloat(R.styleable.RangeBar_tickStart, 0);
		tickEnd = a.getFloat(R.styleable.RangeBar_tickEnd, 5);
		tickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, 1);
		isRangeBar = a.getBoolean(R.styleable.RangeBar_rangeBar, true);
		a.recycle();
		rightIndex = getTickCount() - 1;
	}

	public int getTickCount() {
		return (int) ((tickEnd - tickStart) / tickInterval) + 1;
	}

	private String valueAt(int index) {
		float value = tickStart + index * tickInterval;
		return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
	}

	private int indexOf(float value) {
		return Math.max(0, Math.min(getTickCount() - 1, Math.round((value - tickStart) / tickInterval)));
	}

	public String getLeftPinValue() {
		return valueAt(leftIndex);
	}

	public String getRightPinValue() {
		return valueAt(rightIndex);
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * An index outside 0 to getTickCount() - 1 is silently ignored here, whereas the library
	 * throws IllegalArgumentException.
	 */
	public void setSeekPinByIndex(int index) {
		if (index >= 0 && index < getTickCount()) {
			leftIndex = 0;
			rightIndex = index;
			changed();
		}
	}

	/**
	 * Values outside tickStart to tickEnd are clamped to the end ticks here, whereas the library
	 * throws IllegalArgumentException for them.
	 */
	public void setRangePinsByValue(float leftValue, float rightValue) {
		leftIndex = indexOf(leftValue);
		rightIndex = Math.max(leftIndex, indexOf(rightValue));
		changed();
	}

	private void changed() {
		invalidate();
		if (listener != null) {
			listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
		}
	}

	public void setBarColor(int color) { barColor = color; invalidate(); }
	public void setPinColor(int color) { pinColor = color; invalidate(); }
	public void setConnectingLineColor(int color) { connectingLineColor = color; invalidate(); }
	public void setSelectorColor(int color) { selectorColor = color; invalidate(); }
	public void setBarWeight(float weight) { barWeight = weight; invalidate(); }
	public void setConnectingLineWeight(float weight) { connectingLineWeight = weight; invalidate(); }
	public void setTickHeight(float height) { tickHeight = height; invalidate(); }
	/** Pins show their value only while dragged in the real library; the stand-in draws no labels. */
	public void setTemporaryPins(boolean temporary) { }

	private float xOf(int index) {
		float pad = getHeight() / 2f;
		int last = Math.max(1, getTickCount() - 1);
		return pad + (getWidth() - 2 * pad) * index / last;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
				|| event.getAction() == MotionEvent.ACTION_UP) {
			int nearest = 0;
			for (int i = 1; i < getTickCount(); i++) {
				if (Math.abs(xOf(i) - event.getX()) < Math.abs(xOf(nearest) - event.getX())) {
					nearest = i;
				}
			}
			boolean moveLeft = isRangeBar && Math.abs(nearest - leftIndex) < Math.abs(nearest - rightIndex);
			if (moveLeft && nearest != leftIndex) {
				leftIndex = nearest;
				changed();
			} else if (!moveLeft && nearest != rightIndex && (!isRangeBar || nearest >= leftIndex)) {
				rightIndex = nearest;
				changed();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setColor(barColor);
		paint.setStrokeWidth(barWeight);
		canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, paint);
		for (int i = 0; tickHeight > 0 && i < getTickCount(); i++) {
			canvas.drawLine(xOf(i), y - tickHeight, xOf(i), y + tickHeight, paint);
		}
		paint.setColor(connectingLineColor);
		paint.setStrokeWidth(connectingLineWeight);
		float from = isRangeBar ? xOf(leftIndex) : xOf(0);
		canvas.drawLine(from, y, xOf(rightIndex), y, paint);
		paint.setColor(selectorColor);
		canvas.drawCircle(xOf(rightIndex), y, y / 2, paint);
		if (isRangeBar) {
			canvas.drawCircle(xOf(leftIndex), y, y / 2, paint);
		}
		paint.setColor(pinColor);
		canvas.drawCircle(xOf(rightIndex), y, y / 4, paint);
	}
}
