/*
 * Stand-in for the material showcase library (ShowcaseView), which no registry serves: after
 * its delay it lays a mask of the given colour over the activity, with a hole around the target
 * view, the content text and the dismiss text; a tap on the dismiss text takes it away. A
 * showcase id is shown once per install: later show() calls with the same id do nothing.
 */
package showcase.material.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout {

	public static class Builder {
		private final Activity activity;
		private View target;
		private CharSequence dismissText = "OK", contentText = "";
		private int maskColor = 0xdd000000, delay;
		private String showcaseId;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setTarget(View target) {
			this.target = target;
			return this;
		}

		public Builder setDismissText(CharSequence text) {
			dismissText = text;
			return this;
		}

		public Builder setMaskColor(int color) {
			maskColor = color;
			return this;
		}

		public Builder setContentText(CharSequence text) {
			contentText = text;
			return this;
		}

		public Builder setDelay(int millis) {
			delay = millis;
			return this;
		}

		public Builder setShowcaseId(String id) {
			showcaseId = id;
			return this;
		}

		/** The showcase, or null when its id was shown before. */
		public ShowcaseView show() {
			final SharedPreferences shown = activity.getSharedPreferences("showcase_view", Context.MODE_PRIVATE);
			if (showcaseId != null && shown.getBoolean(showcaseId, false)) {
				return null;
			}
			final ShowcaseView view = new ShowcaseView(activity, target, maskColor);
			view.content.setText(contentText);
			view.dismiss.setText(dismissText);
			view.dismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ViewGroup) view.getParent()).removeView(view);
					if (showcaseId != null) {
						shown.edit().putBoolean(showcaseId, true).commit();
					}
				}
			});
			target.postDelayed(new Runnable() {
				@Override
				public void run() {
					((ViewGroup) activity.getWindow().getDecorView()).addView(view,
							new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			}, delay);
			return view;
		}
	}

	private final View target;
	private final int maskColor;
	private final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final TextView content, dismiss;

	private ShowcaseView(Context context, View target, int maskColor) {
		super(context);
		this.target = target;
		this.maskColor = maskColor;
		hole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		setWillNotDraw(false);
		setClickable(true);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(48, 48, 48, 48);
		content = new TextView(context);
		content.setTextColor(Color.WHITE);
		content.setTextSize(18);
		dismiss = new TextView(context);
		dismiss.setTextColor(Color.WHITE);
		dismiss.setTextSize(16);
		dismiss.setPadding(0, 32, 0, 0);
		texts.addView(content);
		texts.addView(dismiss);
		addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawColor(maskColor);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float radius = Math.max(target.getWidth(), target.getHeight()) * 0.75f;
		canvas.drawCircle(at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, radius, hole);
		canvas.restoreToCount(layer);
	}
}
