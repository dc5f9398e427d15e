/*
 * Picasso transformation that blurs a picture: it copies the source into a RenderScript
 * allocation, runs the intrinsic Gaussian blur into a fresh ARGB_8888 bitmap of the same size,
 * then frees the source and the RenderScript context.
 */
package com.android.slidingmenu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

// BLUR IMAGE.
public class BlurTransformation implements Transformation {

	private final Context context;
	private final int radius;

	public BlurTransformation(Context context, int radius) {
		this.context = context;
		this.radius = radius;
	}

	@Override
	public Bitmap transform(Bitmap source) {

		// A radius of zero or less returns the source untouched; setRadius accepts only values up
		// to 25 and throws above that.
		if (radius > 0) {
			Bitmap blurredBitmap = Bitmap.createBitmap(source.getWidth(),
					source.getHeight(), Bitmap.Config.ARGB_8888);

			RenderScript renderScript = RenderScript.create(context);

			android.support.v8.renderscript.Allocation input = android.support.v8.renderscript.Allocation
					.createFromBitmap(
							renderScript,
							source,
							android.support.v8.renderscript.Allocation.MipmapControl.MIPMAP_NONE,
							android.support.v8.renderscript.Allocation.USAGE_SCRIPT);
			android.support.v8.renderscript.Allocation output = android.support.v8.renderscript.Allocation
					.createFromBitmap(renderScript, blurredBitmap);

			ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(
					renderScript, Element.U8_4(renderScript));
			intrinsicBlur.setRadius(radius);
			intrinsicBlur.setInput(input);
			intrinsicBlur.forEach(output);
			output.copyTo(blurredBitmap);

			// This runs only after copyTo, because a destroyed context's allocations can no longer
			// be used.
			source.recycle();
			renderScript.destroy();

			return blurredBitmap;
		}

		return source;
	}

	@Override
	public String key() {
		// A radius of 10 gives "blur10.0", so blurs of different radii are kept apart.
		return "blur" + Float.toString(radius);
	}
}
