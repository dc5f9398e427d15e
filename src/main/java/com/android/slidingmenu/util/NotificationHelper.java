package com.android.slidingmenu.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.quimica.android.R;

/**
 * Posts the app's notifications: a tap opens the given activity (with the extras, if any), and a
 * later notification with the same id replaces the earlier one.
 */
public class NotificationHelper {

	private static final String CHANNEL_ID = "quimica";

	/**
	 * ticker, when not empty, is the text announced as the notification arrives; picture, when not
	 * null, is shown large beside the text.
	 */
	public static void showNotification(Context context, String title, String text, String ticker, int icon,
			Bitmap picture, Bundle extras, Class<?> activity, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			intent.putExtras(extras);
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (ticker != null && ticker.length() > 0) {
			builder.setTicker(ticker);
		}
		if (picture != null) {
			builder.setLargeIcon(picture);
		}
		manager.notify(id, builder.build());
	}
}
