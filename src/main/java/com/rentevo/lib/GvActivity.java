/*
 * Base activity that measures the screen once in onCreate, handles push registration and profile
 * upload, and starts a GvTorchwood task on each resume. onCreate loads the profile from the
 * launching intent's "profileBundle" extra, sets rotation and the screen size with the long side
 * in the orientation's order, picks scaleBase, and passes mHandler to GvMessageManager. Messages
 * sent through GvMessageManager reach mHandler, which shows dialogs, stores the push registration
 * id and the sent flags in GvDataManager, and forwards news clicks. onGameResume and
 * onNewsClickEvent are empty hooks for subclasses, and myActivity holds the live instance until
 * onDestroy.
 */
package com.rentevo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Window;

import com.rentevo.lib.downloader.GvDownloadHelper;
import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.lib.profile.GvProfileSender;
import com.rentevo.lib.profile.GvTorchwood;
import com.rentevo.lib.utils.GvUtils;
import com.rentevo.lib.views.GvViewController;

import java.io.File;
import java.util.Locale;

public class GvActivity extends Activity {

	public static float screenWidth = 400;	// screen width
	public static float screenHeight = 800;	// screen height
	
	/**
	 * Static pause flag, set true in onPause and false in onResume, so it can be read without an
	 * instance.
	 */
	public static boolean mPause = false;
	
	/**
	 * Static and 0 until the first onCreate sets it; if the activity info lookup fails it keeps
	 * its previous value, and 0 falls into the portrait sizing branch.
	 */
	private static int 	  rotation;
	
	private static float scaleBase; // base scale used by getRatioPx
	
	public String resolution;
	
	public static final int REQUEST_EXTEND_DOWNLOAD = 33339;
	public static final int REQUEST_TO_UPDATE		= 22229;
	
	public static final int RESULT_TO_CLOSE			= 11119;
	
	/**
	 * Valid only after onCreate has set scaleBase; multiplies by screenWidth (the long side in
	 * landscape, the short side in portrait), divides by scaleBase and truncates toward zero;
	 * worked values are traced in onCreate.
	 */
	public static int getRatioPx(float f)
	{
		return (int)((screenWidth * f)/ scaleBase);	
	}
	
	public static int getRotation()
	{
		return rotation;
	}

	/**
	 * False after onCreate, so the first onResume runs the "ics" task and every later resume runs
	 * "jellybeen".
	 */
	private boolean isFirst;
	/**
	 * Runs registration off the main thread; params[0] must be "REGISTER" or "UNREGISTER", and any
	 * other value does nothing.
	 */
	private class C2dmRegisterTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			if (params[0].equals("REGISTER")) 
				registerC2DM();
			else if(params[0].equals("UNREGISTER"))
				unregisterC2DM();
			return null;
		}
	}
	
	/**
	 * The "app" extra is a PendingIntent that identifies this package to the C2DM service, and the
	 * "sender" extra names the sending account; the id arrives later as a REGISTRATION broadcast
	 * handled by GvC2dmReceiver.
	 */
	private void registerC2DM() {
		GvUtils.log("@@@@ registerC2DM Intent !!!");
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", 
									PendingIntent.getBroadcast(myActivity, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "sender@push.example");
		startService( registrationIntent );
	}

	/**
	 * Same service request as registerC2DM, but with the UNREGISTER action and no sender extra.
	 */
	private void unregisterC2DM() {
		Intent unregIntent=
			new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app",
								PendingIntent.getBroadcast(myActivity, 0, new Intent(), 0));
		startService( unregIntent );
	}

	/**
	 * Static and cleared in every onCreate; when it is true at onResume, the activity finishes
	 * before any resume work runs.
	 */
	public static boolean isForceToClose = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		GvUtils.log("+--------------------");
		GvUtils.log("| GvActivity");
		GvUtils.log("+--------------------");
		
		isForceToClose = false;
		
		// Set first, because mHandler ignores every message while myActivity is null.
		myActivity = this;
		GvProfileData.setProfileWithBundle(getIntent().getBundleExtra("profileBundle"));
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		try
		{
			ComponentName comp = new ComponentName(getPackageName(),getClass().getName());
			ActivityInfo activityInfo = 
			getPackageManager().getActivityInfo( comp, PackageManager.GET_META_DATA  );
			
			GvUtils.log("+------------------------------");
			GvUtils.log("| GvActivity.screenOrientation = " + activityInfo.screenOrientation);
			GvUtils.log("+------------------------------");
			
			// portrait activities use rotation 2, all others rotation 1
			if(activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

				rotation = 2;
			else
				rotation = 1;
			
		} catch (PackageManager.NameNotFoundException e)
		{
			GvUtils.log("+------------------------------");
			GvUtils.log("| GvActivity  NameNotFoundException");
			GvUtils.log("+------------------------------");
			
			e.printStackTrace();
		}
		
		GvUtils.log("+--------------------");
		
		GvUtils.log("| GvActivity rotation " + rotation);
		GvUtils.log("| GvActivity metrics.widthPixels " + metrics.widthPixels);
		GvUtils.log("| GvActivity metrics.heightPixels " + metrics.heightPixels);
		GvUtils.log("+--------------------");
		
		// Landscape: width becomes the longer side. For 1920x1080 the ratio is 1.78, above 1.666,
		// so scaleBase is 480 * 1.78 ≈ 853 and getRatioPx(100) = 192000 / 853 ≈ 225. For 1280x800
		// the ratio is 1.6, so scaleBase is 800 and getRatioPx(100) = 160.
		if(rotation == 1 ||
		   rotation == 3)
		{
			if(metrics.widthPixels > metrics.heightPixels)
			{
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
			}
			else
			{
				screenWidth = metrics.heightPixels;
				screenHeight = metrics.widthPixels;
			}

			float ratio = screenWidth/screenHeight;
			if(ratio > 1.666f)	scaleBase = 480.0f * ratio;
			else				scaleBase = 800.0f;
		}
		else
		{		
			// Portrait: width becomes the shorter side. For 1080x1920 the ratio is 1.78, so
			// scaleBase is 480 and getRatioPx(100) = 225. For 800x1280 the ratio is 1.6, so
			// scaleBase is 800 / 1.6 = 500 and getRatioPx(100) = 160.
			if(metrics.widthPixels < metrics.heightPixels)
			{
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
			}
			else
			{
				screenWidth = metrics.heightPixels;
				screenHeight = metrics.widthPixels;
			}
			
			float ratio = screenHeight/screenWidth;
			if(ratio < 1.666f)	scaleBase = 800.0f / ratio;
			else				scaleBase = 480.0f;				
		}
		
		GvMessageManager.shared().setMessageHandler( mHandler );		// Message Manager Initiate
		
		// Push setup is skipped only when circle mode is 1.
		if(GvProfileData.getCircleMode() != 1)
			initializeC2dm();
		
		// The expansion file path is set only when the profile supplies an expansion URL.
		if(GvProfileData.getExpansionUrl() != null) 
			GvDownloadHelper.shared().setExtZipPathName(
					GvDownloadHelper.shared().getFilePath() + File.separator + GvProfileData.getExpansionFileName());
		
		isFirst = false;
	}

	/**
	 * One-shot receiver: on ACTION_USER_PRESENT it calls onGameResume and then unregisters itself,
	 * so the hook fires once per unlock.
	 */
	private class UnlockReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context c, Intent i )
		{
			if( i.getAction().equals( Intent.ACTION_USER_PRESENT ) )
			{
				onGameResume();
				if( unlockReceiver != null )
				{
					unregisterReceiver( unlockReceiver );
					unlockReceiver = null;
				}
			}
		}
	}

	private UnlockReceiver unlockReceiver;
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(isForceToClose)
		{
			GvActivity.this.finish();
			return;
		}
		
		// isFirst lets only the first resume after onCreate choose doTorchwood.
		if(!this.isFirst)
		{
			doTorchwood();
			this.isFirst = true;
		}
		else
			doJellyBeen();
	
		mPause = false;
		
		// while the screen is locked, wait for the user to unlock before resuming the game
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if ( km.inKeyguardRestrictedInputMode() )
		{
			IntentFilter f = new IntentFilter();
			f.addAction( Intent.ACTION_USER_PRESENT );
			unlockReceiver = new UnlockReceiver();
			this.registerReceiver( unlockReceiver, f );
		} else {
			onGameResume();
		}
	}
	
	public void onGameResume()
	{
		
	}
	
	/**
	 * When the user accepts push, it registers in the background if no id is stored, or uploads a
	 * stored id not yet acknowledged. Otherwise it sends unregistration unless that was already
	 * acknowledged. The sent flags are set only by mHandler on the upload-complete messages, so an
	 * unacknowledged upload is tried again on the next onCreate.
	 */
	public void initializeC2dm() 
	{
		if (GvDataManager.shared().isUserAcceptC2dm(this))
		{
			String _regiId = GvDataManager.shared().loadRegistrationId(this);
			if (_regiId == null)
			{
				new C2dmRegisterTask().execute( "REGISTER" );
			}
			else	// 이미 등록되어 Revice 에서 세팅한 경우이다. 
			{
				if(! GvDataManager.shared().isRegisrationIdSent(this))
					sendRegistraionID(_regiId);
			}
		}
		else
		{
			// 등록값이 없거나, 이미 UnregisrationIdSent 가 True 면 다시 안보낸다.
			if (!GvDataManager.shared().isUnregisrationSent(this))
			{ sendUnregistraion(); }
		}
	}

	/**
	 * Runs on every onStart and uploads the profile with action "2" only while GvProfileData
	 * reports it as not saved.
	 */
	private void sendCertificationData() 
	{
		if(!GvProfileData.isProfileSaved(this))
		{
			GvProfileSender sendProfileTask = new GvProfileSender();
			sendProfileTask.setProfileData(this);
			// Login
			sendProfileTask.execute("2");
		}
	}
	
	/**
	 * Ignores its parameter and reloads the id from GvDataManager, so a null stored id sends
	 * nothing; the upload uses action "3", and mHandler records completion on
	 * MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET.
	 */
	private void sendRegistraionID( String registrationId )
	{
		String _regiId = GvDataManager.shared().loadRegistrationId(this);
		
		GvUtils.log("+-------------------------------");
		GvUtils.log("|C2DM sendRegistraionID\t\t ");
		GvUtils.log("|C2DM _regiId " + _regiId);
		GvUtils.log("+-------------------------------");
		
		if (_regiId != null) 
		{
			GvProfileSender sendProfileTask = new GvProfileSender();
			sendProfileTask.setProfileData(this);
			sendProfileTask.setAdditionalC2dmInfo(this, _regiId);
	        sendProfileTask.execute("3");
		}
	}

	/**
	 * Uploads action "4" with "0" for the stored id, then clears the stored id in every case, so a
	 * later acceptance starts a fresh registration.
	 */
	private void sendUnregistraion()
	{
		String _regiId = GvDataManager.shared().loadRegistrationId(this);
		
		GvUtils.log("+-------------------------------");
		GvUtils.log("|C2DM sendUnregistraionID\t\t ");
		GvUtils.log("|C2DM _regiId " + _regiId);
		GvUtils.log("+-------------------------------");
		
		if (_regiId != null) 
		{
			GvProfileSender sendProfileTask = new GvProfileSender();
			sendProfileTask.setProfileData(this);
			sendProfileTask.setAdditionalC2dmInfo(this, _regiId);
	        sendProfileTask.execute("4", "0");
		}
		
		GvDataManager.shared().saveRegistrationId(this,null);
	}
		
	public static GvActivity myActivity;
	
	/**
	 * Built with the default Handler constructor, so it is bound to the looper of the thread
	 * constructing the activity; message codes 10 to 12 are fixed here, and the others come from
	 * GvMessageManager.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(myActivity == null)
				return;
			
			switch(msg.what)
			{						
				case 10:	// MSG_ALERT_OPEN
					// The title is Korean when the language code equals Locale.KOREA's string,
					// otherwise English; setCancelable(false) keeps the back key from dismissing
					// it.
					Dialog dlg = GvUtils.getNonCancelalbeAlertDialog(	GvActivity.this, 
																	GvUtils.getLanguageCode().equals(Locale.KOREA.toString()) ? "경고" : "Warning", 
																	(String)msg.obj );
					dlg.setCancelable(false);
					dlg.show();
					break;
					
				case 11: // MSG_DOWN_ALERT_OPEN
				case 12: // MSG_MAND_ALERT_OPEN
					// Download and mandatory alerts share one dialog whose OK button only closes
					// it.
					new AlertDialog.Builder(GvActivity.this)
						.setTitle(GvUtils.getLanguageCode().equals(Locale.KOREA.toString()) ? "경고" : "Warning")
						.setMessage((String)msg.obj)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// Nothing...
							}
						})
						.create().show();
					break;
					
					
				case GvMessageManager.MSG_REPORT_C2DM_REGISTERED:
					GvUtils.log("+--------------------");
					GvUtils.log("|C2DM\tMSG_REPORT_C2DM_REGISTERD");
					GvUtils.log("|C2DM\tmsg 1 " + msg.obj);
					GvUtils.log("+--------------------");
					
					// Stores the id first, so sendRegistraionID, which reads the stored value,
					// uploads the new one.
					GvDataManager.shared().saveRegistrationId(GvActivity.this,(String)msg.obj);
					sendRegistraionID(GvDataManager.shared().loadRegistrationId(GvActivity.this));
					break;
				
				case GvMessageManager.MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET:
					GvUtils.log("+-------------------------------");
					GvUtils.log("|C2DM\tMSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET\t ");
					GvUtils.log("+-------------------------------");
					
					GvDataManager.shared().setRegisrationIdSent(GvActivity.this,true);
					break;
					
				case GvMessageManager.MSG_REPORT_C2DM_UNREGISTER_UPLOAD_COMPLET:
					GvUtils.log("+-------------------------------");
					GvUtils.log("|C2DM\tMSG_REPORT_C2DM_UNREGISTER_UPLOAD_COMPLET\t ");
					GvUtils.log("+-------------------------------");
					
					GvDataManager.shared().setUnRegisrationSent(GvActivity.this,true);
					break;
						
					case GvMessageManager.MSG_NEWS_CLICK_EVENT:
						GvUtils.log("+--------------------");
						GvUtils.log("|News\tMSG_NEWS_CLICK_EVENT");
						GvUtils.log("|News\tmsg 1 " + msg.obj);
						GvUtils.log("+--------------------");
						
						GvActivity.this.onNewsClickEvent((String)msg.obj);
						break;
			}
		}
	};
	
	public void onNewsClickEvent(String callback)
	{
		
	}
	
	public void doTorchwood()
	{
		new GvTorchwood(this).execute(new String[] { "ics" });
	}
		
	public void doJellyBeen()
	{
		new GvTorchwood(this).execute(new String[] { "jellybeen" });
	}
	
	
	@Override
	protected void onStop()
	{
		super.onStop();		
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases all views and clears myActivity so mHandler drops later messages; unless circle
		// mode is 2, the whole process is then killed, which also resets every static field.
		super.onDestroy();
		
		// manager destroy 
		GvViewController.shared().releaseAll();
		myActivity = null;
		
		if(GvProfileData.getCircleMode() != 2)
			android.os.Process.killProcess(android.os.Process.myPid());
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mPause = true;
		// a wait for the unlock ends here; onResume starts it again
		if( unlockReceiver != null )
		{
			unregisterReceiver( unlockReceiver );
			unlockReceiver = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		sendCertificationData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		GvUtils.log("+---- GvActivity On Activity Result ------");
		GvUtils.log("| requestCode : " + requestCode);
		GvUtils.log("| resultCode : " + resultCode);
		GvUtils.log("+-----------------------------------------");
	}
	
	/**
	 * Joins rotation and the float sizes with '|', for example "1|1920.0|1080.0" after a 1920x1080
	 * landscape onCreate.
	 */
	public String getResolution()
	{
		return new StringBuilder().append(rotation).append("|").append(screenWidth).append("|").append(screenHeight).toString();
	}
}
