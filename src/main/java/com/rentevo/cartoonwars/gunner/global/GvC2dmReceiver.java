/*
 * Turns a push intent into a status-bar notification, using its title and message extras for the
 * text. Tapping the notification relaunches that same intent as a new task.
 */
package com.rentevo.cartoonwars.gunner.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GvC2dmReceiver extends com.rentevo.lib.GvC2dmReceiver {

	@Override
	public void onNotification(final Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		// Each notification takes the next counter value as both its ID and its PendingIntent
		// request code, so FLAG_UPDATE_CURRENT does not overwrite earlier ones.
		int id = notifyCount++;

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}
}
