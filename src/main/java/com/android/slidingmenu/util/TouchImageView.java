package com.android.slidingmenu.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms: pinch or double tap to zoom in (up to the maximum zoom) and out (down to
 * the fitted picture), drag to move a zoomed picture inside the view. The scale type it is given
 * (fit centre by default, or centre crop) places the picture at zoom 1. A single tap is a click.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;

	private Matrix matrix;
	private ScaleType baseScaleType = ScaleType.FIT_CENTER;
	private float zoom = MIN_ZOOM;
	private float maxZoom = 3f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = zoom > MIN_ZOOM ? MIN_ZOOM : Math.min(2f, maxZoom);
				zoomBy(target / zoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (zoom > MIN_ZOOM) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInside();
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType == ScaleType.MATRIX) {
			super.setScaleType(scaleType);
			return;
		}
		baseScaleType = scaleType;
		super.setScaleType(ScaleType.MATRIX);
		resetZoom();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A zoomed picture keeps the drags for itself, so a pager around it does not turn the page.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Places the picture as the scale type says, at zoom 1. Before the constructor has run (the
	 * super constructor sets the scale type) and without a picture or a size there is nothing to
	 * place.
	 */
	private void resetZoom() {
		Drawable drawable = getDrawable();
		if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
		float scaleX = getWidth() / width, scaleY = getHeight() / height;
		float scale = baseScaleType == ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
		zoom = MIN_ZOOM;
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * factor));
		float applied = newZoom / zoom;
		zoom = newZoom;
		matrix.postScale(applied, applied, focusX, focusY);
		keepInside();
		setImageMatrix(matrix);
	}

	/**
	 * A picture smaller than the view stays centred; a larger one leaves no gap at its edges.
	 */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(bounds);
		matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
