/*
 * Abstract receiver that handles C2DM registration replies and incoming push or local messages. A
 * REGISTRATION broadcast carrying registration_id is forwarded to GvMessageManager as
 * MSG_REPORT_C2DM_REGISTERED, while error and unregistered replies do nothing. A RECEIVE or LOCAL
 * message, when the user has accepted push, can show a toast and then builds the intent that
 * subclasses deliver in onNotification.
 */
package com.rentevo.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.utils.GvUtils;

public abstract class GvC2dmReceiver extends BroadcastReceiver
{

	/**
	 * When true, incoming messages skip the toast and go straight to showNotification.
	 */
	public boolean disableToast = false;
	public static int notifyCount = 0;

	private void handleRegistration(final Context context, Intent intent) 
	{

		 GvUtils.log("+-------------------------------");
		 GvUtils.log("|C2DM \thandleRegistration\t ");
		 GvUtils.log("+-------------------------------");
		
		  String registrationId = intent.getStringExtra("registration_id");
		 GvUtils.log("|C2DM \tregistrationId\t " + registrationId);

		 String error = intent.getStringExtra("error");   
		 String unregistered = intent.getStringExtra("unregistered");   

		 // error takes precedence over unregistered, which takes precedence over an id; only the
		 // id case acts.
		 if (error != null) {   
			   // Registration failed
		 } else if (unregistered != null) {   
			   // Unregistration done
		 } else if (registrationId != null) {  
			GvMessageManager.shared().sendMessage(GvMessageManager.MSG_REPORT_C2DM_REGISTERED, registrationId, 0, 0);
		 }
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		GvUtils.log("+-------------------------------");
		GvUtils.log("|C2DM \tC2dmBroadcastReceiver intent :" + intent.getAction());
		GvUtils.log("|C2DM- \tclass :" + context.getPackageName());
		GvUtils.log("|C2DM \txxxstate :" + context.getApplicationInfo().flags);
		GvUtils.log("+-------------------------------");
		
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			GvUtils.log("+-------------------------------");
			GvUtils.log("|C2DM \tcom.google.android.c2dm.intent.REGISTRATION ");
			GvUtils.log("+-------------------------------");
			
			handleRegistration(context, intent);
		}		
		// 포스트 메시지를 받았을 때 동작한다.
		else if ( (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))||
				  (intent.getAction().equals("com.rentevo.push.intent.LOCAL")))
		{
			
			if (GvDataManager.shared().isUserAcceptC2dm(context))
			{
				// The order is title, sender, msg, callback; a missing key gives null, which
				// StringBuilder appends as the text "null".
				String[] message = new String[] {intent.getExtras().getString("title"),
						intent.getExtras().getString("sender"),
						intent.getExtras().getString("msg"),
						intent.getExtras().getString("callback")};
	
				if (!this.disableToast) 
				{
					Toast toast = 
						Toast.makeText(context, 
								       new StringBuilder().append(message[0]).append("\n")
								       					  .append(message[1]).append("\n")
								       					  .append(message[2]).append("\n").toString(),
								       Toast.LENGTH_LONG);
					
					// Pins the toast to the top centre, 150 pixels down.
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
					toast.show();
				}

				// 노티피케이션 적재
				showNotification(context, intent);
			}
		}
	}
	
	
	/**
	 * Receives the finished intent, either a DRMLicensing launch or a VIEW of the callback URI,
	 * with the extras copied in; subclasses decide how to post or start it.
	 */
	public abstract void onNotification(final Context context, Intent intent); 

	
	private void showNotification(final Context context, Intent intent)
	{
		Intent notificationIntent;
		Bundle bundle = intent.getExtras();

		String _callback = bundle.getString("callback");
		System.out.println("_callback = " + _callback);
		// a missing or too short callback opens the package's DRMLicensing activity instead of a URL
		if(_callback == null || _callback.length() < 8)
		{
			notificationIntent = new Intent(Intent.ACTION_MAIN); 
			notificationIntent.setClassName (context , context.getPackageName() + ".DRMLicensing");
		}
		else
		{
			// Any callback of 8 or more characters is parsed as a URI and opened with ACTION_VIEW,
			// whereas a 7-character callback goes to DRMLicensing.
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_callback));
		}
		
		String _message = bundle.getString("msg");
		// Adds msg again under the key "message" to the bundle taken from the incoming intent, so
		// the outgoing intent carries both keys.
		bundle.putString("message", _message);
		notificationIntent.putExtras(bundle);
		
		onNotification(context, notificationIntent);
	}
}
