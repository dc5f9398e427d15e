/*
 * Stand-in for the RenderScript support library (Allocation): memory a script reads and writes.
 * An allocation made from a bitmap holds a copy of its pixels as premultiplied ARGB, as
 * RenderScript keeps them; copyTo writes them back into a bitmap of the same size.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	public static final int USAGE_SCRIPT = 0x0001;

	public enum MipmapControl {
		MIPMAP_NONE,
		MIPMAP_FULL,
		MIPMAP_ON_SYNC_TO_TEXTURE
	}

	final RenderScript renderScript;
	final int width, height;
	/** One premultiplied ARGB int per pixel, row by row. */
	final int[] pixels;

	private Allocation(RenderScript renderScript, int width, int height) {
		this.renderScript = renderScript;
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap,
			MipmapControl mipmaps, int usage) {
		renderScript.validate();
		Allocation allocation = new Allocation(renderScript, bitmap.getWidth(), bitmap.getHeight());
		bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
		for (int i = 0; i < allocation.pixels.length; i++) {
			allocation.pixels[i] = premultiply(allocation.pixels[i]);
		}
		return allocation;
	}

	public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
		return createFromBitmap(renderScript, bitmap, MipmapControl.MIPMAP_NONE, USAGE_SCRIPT);
	}

	public void copyTo(Bitmap bitmap) {
		renderScript.validate();
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			throw new IllegalArgumentException("Cannot copy to a bitmap of another size");
		}
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			out[i] = unpremultiply(pixels[i]);
		}
		bitmap.setPixels(out, 0, width, 0, 0, width, height);
	}

	private static int premultiply(int color) {
		int a = color >>> 24;
		if (a == 255) {
			return color;
		}
		int r = ((color >> 16) & 0xff) * a / 255, g = ((color >> 8) & 0xff) * a / 255, b = (color & 0xff) * a / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int unpremultiply(int color) {
		int a = color >>> 24;
		if (a == 255 || a == 0) {
			return color;
		}
		int r = Math.min(255, ((color >> 16) & 0xff) * 255 / a), g = Math.min(255, ((color >> 8) & 0xff) * 255 / a),
				b = Math.min(255, (color & 0xff) * 255 / a);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
