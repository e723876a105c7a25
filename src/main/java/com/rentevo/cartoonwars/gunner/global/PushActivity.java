/*
 * Shows a full-screen push notification. onCreate inflates custom_full_notification and passes the
 * ids of its background, message, icon, title, content and button views to the GvPushActivity base
 * class. It then calls setMessages and modifyNotificationUI.
 */
package com.rentevo.cartoonwars.gunner.global;

import android.os.Bundle;

import com.rentevo.circle.notification.GvPushActivity;

public class PushActivity extends GvPushActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_full_notification);
		
		context = this;
		initializeActivity();
		setFullNotificationBackgroundFrame(R.id.frame_background);
		setFullNotificationBackgroundImage(R.id.img_background);
		
		setMessageFrame(R.id.frame_message);
		setMessageTitleIcon(R.id.message_icon);
		setMessageTitle(R.id.message_title);
		setMessageContent(R.id.message_content);
		
		setCloseBtn(R.id.close_btn_top);
		setLeftBtn(R.id.message_btn_left);
		setRightBtn(R.id.message_btn_right);
		
		setMessages();
		modifyNotificationUI();
	}
}
