/*
 * Stand-in for the RenderScript support library (ScriptIntrinsicBlur): a Gaussian blur of an
 * allocation of U8_4 pixels, done in Java. As in RenderScript, the radius (above 0, at most 25)
 * is the kernel's reach in pixels and its sigma is 0.4 x radius + 0.6; the blur runs along the
 * rows, then along the columns, with edge pixels repeated past the border.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

	private final RenderScript renderScript;
	private float radius = 5f;
	private Allocation input;

	private ScriptIntrinsicBlur(RenderScript renderScript) {
		this.renderScript = renderScript;
	}

	public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
		renderScript.validate();
		if (element.getBytesSize() != 4) {
			throw new IllegalArgumentException("Unsupported element type");
		}
		return new ScriptIntrinsicBlur(renderScript);
	}

	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25) {
			throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
		}
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	/** Blurs the input into output, which must have the input's size. */
	public void forEach(Allocation output) {
		renderScript.validate();
		if (input == null || output.width != input.width || output.height != input.height) {
			throw new IllegalArgumentException("Input and output allocations must match");
		}
		int reach = (int) Math.ceil(radius);
		float sigma = 0.4f * radius + 0.6f;
		float[] weights = new float[2 * reach + 1];
		float sum = 0;
		for (int i = -reach; i <= reach; i++) {
			weights[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += weights[i + reach];
		}
		for (int i = 0; i < weights.length; i++) {
			weights[i] /= sum;
		}
		int w = input.width, h = input.height;
		int[] rows = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				rows[y * w + x] = blurred(input.pixels, weights, reach, y * w, x, w, 1);
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				output.pixels[y * w + x] = blurred(rows, weights, reach, x, y, h, w);
			}
		}
	}

	/** The weighted sum around index at of the line starting at start, of count cells step apart. */
	private static int blurred(int[] pixels, float[] weights, int reach, int start, int at, int count, int step) {
		float a = 0, r = 0, g = 0, b = 0;
		for (int k = -reach; k <= reach; k++) {
			int c = pixels[start + Math.min(count - 1, Math.max(0, at + k)) * step];
			float weight = weights[k + reach];
			a += weight * (c >>> 24);
			r += weight * ((c >> 16) & 0xff);
			g += weight * ((c >> 8) & 0xff);
			b += weight * (c & 0xff);
		}
		return (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
	}
}
