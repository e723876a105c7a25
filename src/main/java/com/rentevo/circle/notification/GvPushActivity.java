/*
 * A base screen that shows a push message full screen. A subclass calls initializeActivity, binds
 * its layout's views by ID through the setters, and then calls setMessages and
 * modifyNotificationUI. Both of those methods dereference the bound views, so every setter they
 * rely on must run first. The close and left buttons just finish the screen; the right button
 * opens the callback and then finishes.
 */
package com.rentevo.circle.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class GvPushActivity extends Activity {

	/**
	 * Not assigned in this class; a subclass sets it before the right button can be pressed,
	 * because openCallback builds the launch intent from it.
	 */
	protected Context context;

	private View backgroundFrame;
	private ImageView backgroundImage;
	private View messageFrame;
	private ImageView messageTitleIcon;
	private TextView messageTitle;
	private TextView messageContent;
	private View closeBtn;
	private View leftBtn;
	private View rightBtn;

	protected void initializeActivity() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void setFullNotificationBackgroundFrame(int id) {
		backgroundFrame = findViewById(id);
	}

	protected void setFullNotificationBackgroundImage(int id) {
		backgroundImage = (ImageView) findViewById(id);
	}

	protected void setMessageFrame(int id) {
		messageFrame = findViewById(id);
	}

	protected void setMessageTitleIcon(int id) {
		messageTitleIcon = (ImageView) findViewById(id);
	}

	protected void setMessageTitle(int id) {
		messageTitle = (TextView) findViewById(id);
	}

	protected void setMessageContent(int id) {
		messageContent = (TextView) findViewById(id);
	}

	protected void setCloseBtn(int id) {
		closeBtn = findViewById(id);
	}

	protected void setLeftBtn(int id) {
		leftBtn = findViewById(id);
	}

	protected void setRightBtn(int id) {
		rightBtn = findViewById(id);
	}

	protected void setMessages() {
		Intent intent = getIntent();
		messageTitle.setText(intent.getStringExtra("title"));
		messageContent.setText(intent.getStringExtra("message"));
		messageTitleIcon.setImageResource(intent.getIntExtra("iconId", 0));
	}

	protected void modifyNotificationUI() {
		View.OnClickListener close = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		closeBtn.setOnClickListener(close);
		leftBtn.setOnClickListener(close);
		// Only the right button acts on the callback, and finish follows so the screen closes once
		// the target has been started.
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCallback();
				finish();
			}
		});
		backgroundFrame.setVisibility(View.VISIBLE);
		messageFrame.setVisibility(View.VISIBLE);
	}

	// As GvC2dmReceiver does: a missing or too short callback opens the game instead of a URL.
	private void openCallback() {
		String callback = getIntent().getStringExtra("callback");
		Intent intent;
		if (callback == null || callback.length() < 8) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(context, context.getPackageName() + ".DRMLicensing");
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callback));
		}
		// All of the push intent's extras travel on, whichever target was chosen.
		intent.putExtras(getIntent());
		startActivity(intent);
	}
}
