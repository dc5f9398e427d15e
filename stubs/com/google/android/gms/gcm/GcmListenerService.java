/*
 * Stand-in for Google Play services GCM (GcmListenerService): no Google server pushes here. A run
 * hands the service a message as Play services would, an intent with the action
 * "com.google.android.c2dm.intent.RECEIVE" whose extras are the message's data fields (and "from",
 * the sender); onMessageReceived hears it on a background thread, then the service stops.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class GcmListenerService extends Service {

	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "GcmListenerService");
			thread.setDaemon(true);
			return thread;
		}
	});

	public void onMessageReceived(String from, Bundle data) {
	}

	public void onDeletedMessages() {
	}

	public void onMessageSent(String msgId) {
	}

	public void onSendError(String msgId, String error) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
						dispatch(intent);
					}
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	private void dispatch(Intent intent) {
		Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
		String messageType = data.getString("message_type");
		if ("deleted_messages".equals(messageType)) {
			onDeletedMessages();
		} else if ("send_event".equals(messageType)) {
			onMessageSent(data.getString("google.message_id"));
		} else if ("send_error".equals(messageType)) {
			onSendError(data.getString("google.message_id"), data.getString("error"));
		} else {
			String from = data.getString("from");
			data.remove("from");
			data.remove("message_type");
			onMessageReceived(from, data);
		}
	}
}
