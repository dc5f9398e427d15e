/*
 * Stand-in for the material showcase library (showcase.material.view.widget.ShowcaseView), which
 * no registry serves: a mask over the whole activity with a round hole around the target view, a
 * content text and a dismiss text; a tap on the dismiss text removes it, and the mask keeps the
 * touches from the screen below until then. A showcase with an id shows only once: the id is
 * remembered in the app's shared preferences when it shows.
 */
package showcase.material.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout {

	private static final String PREFS = "material_showcaseview_prefs";

	private View target;
	private int maskColor = Color.parseColor("#dd335075");
	private final TextView contentText;
	private final TextView dismissText;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mask = new Path();

	public ShowcaseView(Context context) {
		super(context);
		setWillNotDraw(false);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(48, 48, 48, 96);
		contentText = new TextView(context);
		contentText.setTextColor(Color.WHITE);
		dismissText = new TextView(context);
		dismissText.setTextColor(Color.WHITE);
		dismissText.setTextSize(18);
		dismissText.setPadding(0, 32, 0, 0);
		dismissText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		texts.addView(contentText);
		texts.addView(dismissText);
		addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void hide() {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mask.reset();
		mask.setFillType(Path.FillType.EVEN_ODD);
		mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (target != null) {
			int[] targetPlace = new int[2];
			int[] ownPlace = new int[2];
			target.getLocationInWindow(targetPlace);
			getLocationInWindow(ownPlace);
			float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + 20;
			mask.addCircle(targetPlace[0] - ownPlace[0] + target.getWidth() / 2f,
					targetPlace[1] - ownPlace[1] + target.getHeight() / 2f, radius, Path.Direction.CW);
		}
		paint.setColor(maskColor);
		canvas.drawPath(mask, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public static class Builder {

		private final Activity activity;
		private final ShowcaseView showcase;
		private String showcaseId;
		private int delay;

		public Builder(Activity activity) {
			this.activity = activity;
			this.showcase = new ShowcaseView(activity);
		}

		public Builder setTarget(View target) {
			showcase.target = target;
			return this;
		}

		public Builder setContentText(CharSequence text) {
			showcase.contentText.setText(text);
			return this;
		}

		public Builder setDismissText(CharSequence text) {
			showcase.dismissText.setText(text);
			return this;
		}

		public Builder setMaskColor(int color) {
			showcase.maskColor = color;
			return this;
		}

		public Builder setDelay(int delayMillis) {
			delay = delayMillis;
			return this;
		}

		public Builder setShowcaseId(String showcaseId) {
			this.showcaseId = showcaseId;
			return this;
		}

		/**
		 * Puts the showcase over the activity after the delay; one whose id has shown before is
		 * not shown again.
		 */
		public ShowcaseView show() {
			if (showcaseId != null) {
				SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				if (prefs.getBoolean("status_" + showcaseId, false)) {
					return showcase;
				}
				prefs.edit().putBoolean("status_" + showcaseId, true).apply();
			}
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						((ViewGroup) activity.getWindow().getDecorView()).addView(showcase,
								new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
				}
			}, delay);
			return showcase;
		}
	}
}
