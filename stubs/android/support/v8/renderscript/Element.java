/*
 * Stand-in for the RenderScript support library (Element): the type of one cell of an
 * allocation. The stand-in's allocations hold bitmaps' pixels, four unsigned bytes each (U8_4).
 */
package android.support.v8.renderscript;

public class Element {

	private final int bytes;

	private Element(int bytes) {
		this.bytes = bytes;
	}

	/** Four unsigned 8-bit channels: one RGBA pixel. */
	public static Element U8_4(RenderScript renderScript) {
		renderScript.validate();
		return new Element(4);
	}

	public int getBytesSize() {
		return bytes;
	}
}
