/*
 * The GCM service handles two receive intents, and only one of them should raise a notification.
 * The test then reads the notification's title, icon, sound default and the intent it opens.
 */
package com.rentevo.circle.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rentevo.cartoonwars.gunner.global.CircleGcmIntentService;
import com.rentevo.cartoonwars.gunner.global.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmBaseIntentServiceTest {

	@Test
	public void publisherMessagePostsNotificationOthersAreIgnored() {
		Context app = RuntimeEnvironment.getApplication();
		Intent other = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "X").putExtra("msg", "Y");
		// Copies `other` and overrides title and message, but what sets it apart is the sender
		// extra, which only this intent has.
		Intent ours = new Intent(other).putExtra("title", "T").putExtra("sender", "S").putExtra("msg", "M");
		CircleGcmIntentService service = Robolectric.buildService(CircleGcmIntentService.class).create().get();
		// Calling `onHandleIntent` directly runs each intent synchronously on the test thread, in
		// order, without starting the service.
		service.onHandleIntent(other);
		service.onHandleIntent(ours);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Exactly one notification proves that the intent without a sender was dropped.
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		Intent push = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the notification opens the package's `PushActivity`, with the `msg` text passed
		// on as the `message` extra.
		assertEquals(app.getPackageName() + ".PushActivity", push.getComponent().getClassName());
		assertEquals("M", push.getStringExtra("message"));
	}
}
