/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * registry serves: the context the blur script and its allocations belong to. The stand-in's
 * scripts run in Java on the calling thread, so the context only tracks that it is alive.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	private boolean destroyed;

	private RenderScript() {
	}

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	/** Objects of a destroyed context may no longer be used. */
	public void destroy() {
		destroyed = true;
	}

	void validate() {
		if (destroyed) {
			throw new IllegalStateException("RenderScript context has been destroyed");
		}
	}
}
