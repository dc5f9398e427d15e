/*
 * Stand-in for the WaveSwipeRefreshLayout library (pull to refresh with a wave), which no
 * registry serves: a frame around one scrolling view; pulling down while that view is at its top
 * starts a refresh, shown as a band of the wave colour until setRefreshing(false).
 */
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class WaveSwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_TO_REFRESH_DP = 80;

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY = -1;
	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		wavePaint.setColor(0xffe2156c);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** The colours of the indicator's arrow; the stand-in draws only the wave. */
	public void setColorSchemeColors(int... colors) {
	}

	public void setWaveColor(int color) {
		wavePaint.setColor(color);
		invalidate();
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	private boolean childAtTop() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		return child == null || !child.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = childAtTop() ? event.getY() : -1;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0 && !refreshing
				&& event.getY() - downY > PULL_TO_REFRESH_DP * getResources().getDisplayMetrics().density) {
			downY = -1;
			setRefreshing(true);
			if (listener != null) {
				listener.onRefresh();
			}
			return true;
		}
		return false;
	}

	/**
	 * As in the library (after SwipeRefreshLayout), a list that starts scrolling under a pull that
	 * began at its top doesn't keep the gesture from the refresh.
	 */
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		if (downY < 0) {
			super.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshing) {
			canvas.drawRect(0, 0, getWidth(), 8 * getResources().getDisplayMetrics().density, wavePaint);
		}
	}
}
