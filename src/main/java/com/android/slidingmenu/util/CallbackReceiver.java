package com.android.slidingmenu.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
	
	private final Callback2 listener;
	
	public CallbackReceiver(Callback2 listener) {
		this.listener = listener;
	}

	/**
	 * Every broadcast reaches the listener, whatever its action or extras. A null listener makes
	 * this a no-op.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if(listener != null) {
			listener.onReceiveEvent();
		}
	}
	
	public interface Callback2 {
		void onReceiveEvent();
	}

}
