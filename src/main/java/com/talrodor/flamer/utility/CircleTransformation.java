package com.talrodor.flamer.utility;

import android.graphics.Bitmap;

import com.android.slidingmenu.util.AppHelper;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops a picture to the largest centred square and cuts it round.
 */
public class CircleTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		Bitmap circle = AppHelper.toCircleBitmap(square);
		if (square != source) {
			square.recycle();
		}
		source.recycle();
		return circle;
	}

	@Override
	public String key() {
		return "circle";
	}
}
