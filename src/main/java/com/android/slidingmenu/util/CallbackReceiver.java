/*
 * Turns any received broadcast, whatever its action or extras, into a no-argument onReceiveEvent
 * call. A null listener makes receipt a no-op.
 */
package com.android.slidingmenu.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
	
	private final Listener listener;
	
	public CallbackReceiver(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(listener != null) {
			listener.onReceiveEvent();
		}
	}
	
	public interface Listener {
		void onReceiveEvent();
	}

}
