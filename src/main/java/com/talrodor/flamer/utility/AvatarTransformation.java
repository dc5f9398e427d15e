/*
 * Picasso transformation that cuts an avatar round and draws a white ring over its edge.
 */
package com.talrodor.flamer.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for an avatar: the picture cut round, inside a white ring.
 */
public class AvatarTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap circle = new CircleTransformation().transform(source);
		Canvas canvas = new Canvas(circle);
		Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		ring.setStyle(Paint.Style.STROKE);
		ring.setColor(Color.WHITE);
		// Stroke width is a twentieth of the width, and the radius is cut by half the stroke so
		// the ring stays inside: width 200 gives stroke 10 at radius 95.
		ring.setStrokeWidth(circle.getWidth() / 20f);
		float radius = circle.getWidth() / 2f;
		canvas.drawCircle(radius, radius, radius - ring.getStrokeWidth() / 2, ring);
		return circle;
	}

	@Override
	public String key() {
		return "avatar";
	}
}
