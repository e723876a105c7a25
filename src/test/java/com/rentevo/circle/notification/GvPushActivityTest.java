/*
 * The push message screen is tested by building it from an intent that carries a title, message,
 * icon, an optional callback and an address id. Its close, left and right buttons all finish the
 * screen. Only the right button starts something, and what it starts depends on whether a callback
 * was given.
 */
package com.rentevo.circle.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevo.cartoonwars.gunner.global.PushActivity;
import com.rentevo.cartoonwars.gunner.global.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GvPushActivityTest {

	/**
	 * `setup()` takes the activity through create, start and resume, so its views are filled in
	 * before the test looks at them.
	 */
	private PushActivity open(String callback) {
		Intent intent = new Intent().putExtra("title", "T").putExtra("message", "M")
				.putExtra("iconId", R.drawable.icon).putExtra("callback", callback).putExtra("addressId", "newmap");
		return Robolectric.buildActivity(PushActivity.class, intent).setup().get();
	}

	@Test
	public void showsMessageAndCloseButtonsFinish() {
		PushActivity push = open(null);
		assertEquals("T", ((TextView) push.findViewById(R.id.message_title)).getText().toString());
		assertEquals("M", ((TextView) push.findViewById(R.id.message_content)).getText().toString());
		ImageView icon = (ImageView) push.findViewById(R.id.message_icon);
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		push.findViewById(R.id.close_btn_top).performClick();
		assertTrue(push.isFinishing());
		// A fresh activity is built because the first one is already finishing after its close
		// button.
		push = open(null);
		push.findViewById(R.id.message_btn_left).performClick();
		assertTrue(push.isFinishing());
		// The left button dismisses the screen without starting any other activity.
		assertNull(shadowOf(push).getNextStartedActivity());
	}

	@Test
	public void rightButtonOpensCallbackOrLauncher() {
		// With a callback URL, the right button opens that URL with `ACTION_VIEW`.
		PushActivity push = open("http://127.0.0.1/event");
		push.findViewById(R.id.message_btn_right).performClick();
		assertTrue(push.isFinishing());
		Intent next = shadowOf(push).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://127.0.0.1/event", next.getDataString());

		// With no callback, the right button starts the package's `DRMLicensing` launcher and
		// passes the address id along unchanged.
		push = open(null);
		push.findViewById(R.id.message_btn_right).performClick();
		next = shadowOf(push).getNextStartedActivity();
		assertEquals(push.getPackageName() + ".DRMLicensing", next.getComponent().getClassName());
		assertEquals("newmap", next.getStringExtra("addressId"));
	}
}
