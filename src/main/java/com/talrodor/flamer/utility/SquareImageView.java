/*
 * Image view that always lays out square, with its height set to whatever width the normal
 * measurement produced.
 */
package com.talrodor.flamer.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Makes the view square by using the measured width as height
	@Override
	protected void  onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measurement runs first so that getMeasuredWidth holds this pass's width; for
		// example, 300 wide in a 500 high slot becomes 300 by 300.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
