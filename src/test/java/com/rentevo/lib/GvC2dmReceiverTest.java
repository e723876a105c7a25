/*
 * These tests cover how the receiver handles push broadcasts and locally scheduled pushes. Each
 * received message shows a toast and posts a notification, unless the user has turned pushes off.
 * The notification opens the callback URL when one is given, otherwise the launcher. Local pushes
 * are stored as alarms that are keyed by an id, so they can be cancelled later.
 */
package com.rentevo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.lib.utils.GvUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GvC2dmReceiverTest {

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Keeps the alarm shadow so tests can fire and count the alarms that `GvUtils` schedules.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void receive(String callback) {
		// The broadcast carries the package name as its category. Idling the main looper
		// afterwards delivers it to the receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "T").putExtra("sender", "S").putExtra("msg", "M").putExtra("callback", callback));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Intent opened(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void receiveShowsToastAndNotificationOpeningCallback() {
		receive("http://127.0.0.1/news");
		// The toast text is title, sender and message, each followed by a newline: "T", "S" and
		// "M" give "T\nS\nM\n".
		assertEquals("T\nS\nM\n", ShadowToast.getTextOfLatestToast());
		Notification n = notifications().get(0);
		assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Intent.ACTION_VIEW, opened(n).getAction());
		assertEquals("http://127.0.0.1/news", opened(n).getDataString());
	}

	@Test
	public void nothingShownWhenUserDoesNotAccept() {
		// Turning acceptance off before the broadcast arrives must suppress both the toast and the
		// notification.
		GvDataManager.shared().setUserAcceptC2dm(app, false);
		receive(null);
		assertNull(ShadowToast.getLatestToast());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void localPushFiresAtItsAlarmAndOpensLauncher() {
		GvUtils.setLocalPushNotification(app, 7, "T", "S", "M", null, 60);
		// Fires the pending alarm straight away instead of letting the clock run, then idles so
		// the resulting work runs.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("T\nS\nM\n", ShadowToast.getTextOfLatestToast());
		Notification n = notifications().get(0);
		// The callback was null, so the notification opens the launcher and passes the message
		// text as an extra.
		assertEquals(app.getPackageName() + ".DRMLicensing", opened(n).getComponent().getClassName());
		assertEquals("M", opened(n).getStringExtra("message"));
	}

	@Test
	public void cancelLocalPushRemovesItsAlarm() {
		GvUtils.setLocalPushNotification(app, 7, "T", "S", "M", null, 60);
		GvUtils.setLocalPushNotification(app, 8, "T", "S", "M", null, 60);
		// Cancelling id 7 leaves only id 8's alarm, so the id alone tells the two alarms apart.
		GvUtils.cancelLocalPushNotification(app, 7);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}
