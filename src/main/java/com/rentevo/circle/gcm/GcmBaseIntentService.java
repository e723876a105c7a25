/*
 * A base service for push messages. onHandleIntent runs on the IntentService worker thread:
 * receive actions go to the subclass's onMessage, and any other intent carrying an error extra
 * goes to onError. Subclasses can test a message's extras with isRentevoPush and post it with
 * generateNotification, which opens the app's PushActivity carrying every original extra.
 */
package com.rentevo.circle.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentevo.lib.utils.GvUtils;

public abstract class GcmBaseIntentService extends IntentService {

	/**
	 * Static, so it is shared by all instances; each notification takes the next value as its ID
	 * and request code, which keeps notifications distinct.
	 */
	private static int notifyCount = 0;

	public GcmBaseIntentService() {
		super("GcmBaseIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		GvUtils.log("|GCM \tintent :" + intent.getAction());
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (intent.getStringExtra("error") != null) {
			onError(intent.getStringExtra("error"));
		}
	}

	// The publisher's pushes carry the extras GvC2dmReceiver reads: title, sender and msg.
	protected boolean isRentevoPush(Intent intent) {
		return intent.getStringExtra("title") != null
				&& intent.getStringExtra("sender") != null
				&& intent.getStringExtra("msg") != null;
	}

	protected void generateNotification(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("msg");
		String soundUri = intent.getStringExtra("soundUri");
		int id = notifyCount++;

		Intent pushIntent = new Intent(Intent.ACTION_MAIN);
		pushIntent.setClassName(context, context.getPackageName() + ".PushActivity");
		pushIntent.putExtras(intent.getExtras());
		// The push carries its text as msg, so after all extras are copied the same text is also
		// stored under message for the activity that opens.
		pushIntent.putExtra("message", message);
		pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(intent.getIntExtra("iconId", 0))
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// The value "default" uses the system default sound, any other non-null value is parsed as
		// a sound URI, and null sets no sound.
		if ("default".equals(soundUri)) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		} else if (soundUri != null) {
			builder.setSound(Uri.parse(soundUri));
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	}
}
