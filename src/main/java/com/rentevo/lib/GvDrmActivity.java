/*
 * Acts as the gate before the game launches. It records the app version, root status and
 * notification extras into GvProfileData, measures the screen into static scale values and shows a
 * DrmView. Other code drives the screen by sending numbered messages to mMessageHandler, which is
 * registered with GvMessageManager in onCreate and removed in onDestroy. startGameActivity either
 * shows the terms frame or goes on to callGameActivitIntent, which launches at once unless an
 * expansion file must be downloaded first; in that case the launch waits for the downloader's
 * result in onActivityResult. Launching finishes this activity and opens a custom-scheme URI that
 * carries the profile bundle.
 */
package com.rentevo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rentevo.lib.downloader.GvDownloadHelper;
import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.lib.utils.GvLoadingDialog;
import com.rentevo.lib.utils.GvUtils;
import com.rentevo.lib.views.DrmView;

public class GvDrmActivity extends Activity {

	/**
	 * Display rotation read in onCreate; it decides which side of the display counts as the width.
	 */
	private static int rotation;

	/**
	 * Defaults until onCreate measures the display; after that, screenWidth is the long side in
	 * the 90 and 270 rotations and the short side otherwise.
	 */
	private static int screenWidth = 400;
	private static int screenHeight = 800;
	/**
	 * Design width that getRatioPx scales against; it is zero until onCreate sets it, so
	 * getRatioPx needs onCreate to have run first.
	 */
	private static float scaleBase ;
	
	private DrmView drmView;
	/**
	 * While this is false, onKeyDown finishes the activity on any key.
	 */
	private boolean armPassed;
	private GvLoadingDialog loading;
	private String version;
	
	/**
	 * Scales a length from the design width scaleBase to the real screenWidth. Example on a
	 * 1280x800 landscape screen: the ratio 1.6 keeps scaleBase at 800, so 100 becomes 1280*100/800
	 * = 160.
	 */
	public static int getRatioPx(float pixels) {
		return (int) (((float)screenWidth * pixels) / scaleBase);
	}
	

	private void showCertificationFrame() {
		if (drmView != null) {
			drmView.setVisibility(View.VISIBLE);
		}
	}

	private void startLauncher() {

		// Finishes before starting the intent, so this screen is gone from the back stack when the
		// launched one opens.
		this.finish();
		String str_Url = GvProfileData.getComponentName();
		// Builds a custom-scheme URI from the component name; the activity that handles that
		// scheme gets the profile bundle in the extra "profileBundle".
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("rentevo://"+str_Url));
		browserIntent.putExtra("profileBundle", GvProfileData.getProfileBundle());
		startActivity(browserIntent);
	}

	public void callGameActivitIntent() {
		GvUtils.log("+--------------------------");
		GvUtils.log("|callGameActivitIntent()");
		GvUtils.log("+--------------------------");
		
		// downloadAdditionalFile returns true only when the complete file is already on disk;
		// otherwise it has started the downloader, and the launch happens later in
		// onActivityResult.
		if(GvProfileData.getExpansionUrl() != null)
		{
			if(GvDownloadHelper.shared().downloadAdditionalFile(this, GvProfileData.getExpansionUrl(), GvProfileData.getExpansionFileName(), GvProfileData.getExpansionFileSize()))
			{	
				startLauncher();
			}
		}
		else
		{			
			startLauncher();		
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		GvUtils.log("+---- GvDrmActivity On Activity Result ------");
		GvUtils.log("| requestCode : " + requestCode);	
		GvUtils.log("| resultCode : " + resultCode);
		GvUtils.log("+-----------------------------------------");
		
		// request code used when starting the expansion downloader
		if(requestCode == 33339)
		{					
			GvUtils.log("+---- GvDrmActivity On Activity Result ------");
			GvUtils.log("| requestCode : " + requestCode);	
			GvUtils.log("| filePaht : " + GvDownloadHelper.shared().getFilePath());
			GvUtils.log("+-----------------------------------------");
			
			// Result code 2 is the only one that goes on to the launch; any other result, a
			// cancelled downloader included, closes this activity.
			if(resultCode == 2){
				startLauncher();
			}
			else{
				this.finish();
			}
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is called at the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		GvUtils.log("+--------------------");
		GvUtils.log("| GvDrmActivity");
		GvUtils.log("+--------------------");
		armPassed = false;
		
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback version when the package lookup fails.
			version = "1.0.0";
		}		
						
		GvProfileData.setApp_ver(version);
		// Stored as a byte: 1 when GvUtils.isRooted reports true, else 0.
		GvProfileData.setIs_rooting((byte) (GvUtils.isRooted()? 1:0));			
		// When the launching intent has no extras, all three notification values below are set to
		// null.
		Bundle bundleFromNotify =getIntent().getExtras();		
		
		if (bundleFromNotify != null){

			System.out.println("+--------------------");
			System.out.println("| GvDrmActivity addressId => "+bundleFromNotify.getString("addressId"));
			System.out.println("+--------------------");

			GvProfileData.setGvNewsParam(bundleFromNotify.getString("addressId"));
			GvProfileData.setGvEventParam(bundleFromNotify.getString("eventId"));	
			String c2dmCallbackUrl = bundleFromNotify.getString("callback");
			GvProfileData.setC2dmCallbackUrl(c2dmCallbackUrl);			
			
			if(c2dmCallbackUrl != null){
				if(c2dmCallbackUrl.contains("addressId")){
					// Starts 10 characters after the match, which is the 9 letters of "addressId"
					// plus one separator, and ends before the next "&". For example,
					// "...?addressId=42&b=1" gives "42". This replaces the addressId extra set above.
					String addressId = c2dmCallbackUrl.substring(Math.min(c2dmCallbackUrl.indexOf("addressId")+10, c2dmCallbackUrl.length())).split("&")[0];
					GvProfileData.setGvNewsParam(addressId);	
				}				
			}


		}else {
			GvProfileData.setGvNewsParam(null);
			GvProfileData.setGvEventParam(null);
			GvProfileData.setC2dmCallbackUrl(null);
		}	

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		rotation = getWindowManager().getDefaultDisplay().getRotation();

		// In the 90 and 270 rotations the long side is taken as the width, and widthPixels and
		// heightPixels are swapped if needed, so the result does not depend on how the metrics
		// report them.
		if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
			if(dm.widthPixels > dm.heightPixels){
				screenWidth  = dm.widthPixels;
				screenHeight = dm.heightPixels;
			}else{
				screenWidth  = dm.heightPixels;
				screenHeight = dm.widthPixels;
			}
			float ratio = (float)screenWidth / screenHeight;
			// Screens wider than about 5:3 get a wider design base at a fixed height of 480.
			// Example: 1920x1080 gives ratio 1.777 and scaleBase 853.3, so getRatioPx(100) is 225.
			if(ratio > 1.666F){
				scaleBase = ratio * 480 ;
			}else{
				scaleBase = 800;
			}
		}else{
			// Portrait rotations take the short side as the width.
			if(dm.widthPixels < dm.heightPixels){
				screenWidth  = dm.widthPixels;
				screenHeight = dm.heightPixels;
			}else{
				screenWidth  = dm.heightPixels;
				screenHeight = dm.widthPixels;
			}
			float ratio = (float)screenHeight / screenWidth;
			
			// Screens squatter than about 5:3 get a narrower base at a design height of 800.
			// Example: 800x1200 has ratio 1.5, which gives scaleBase 533.3; 1080x1920 has ratio
			// 1.777, so scaleBase stays 480 and getRatioPx(100) is 225.
			if(ratio < 1.666F){
				scaleBase = 800 /ratio ;
			}else{
				scaleBase = 480;
			}
		}
		
		drmView = new DrmView(this);
		loading = new GvLoadingDialog(this);
		setContentView(drmView);
		// From here on, messages sent through GvMessageManager reach mMessageHandler.
		GvMessageManager.shared().setMessageHandler(mMessageHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Messages sent after destroy no longer reach this activity's handler.
		if (GvMessageManager.shared().getMessageHandler() == mMessageHandler)
			GvMessageManager.shared().setMessageHandler(null);
		// Drops messages already queued, so none of them runs against the destroyed activity.
		mMessageHandler.removeCallbacksAndMessages(null);
		drmView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// While armPassed is false, any key, back included, closes the activity and is consumed.
		if(!armPassed){
			this.finish();
			bReturn = true;
		}else{
			bReturn = super.onKeyDown(keyCode, event);
		}

		return bReturn;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, because onResume follows onCreate and also
		// each return to the foreground.
		drmView.init();
	}

	public void startGameActivity() {
		GvUtils.log("+--------------------------");
		GvUtils.log("|startGameActivity()");
	
		// Only the domestic path checks terms acceptance. A stored value of exactly 1 counts as
		// accepted; any other value shows the certification frame and waits for a message.
		if(GvUtils.isDomestic(this))
		{
			if(GvProfileData.isTermsAccepted(this) == 1 ){
				GvUtils.log("|DRMLicensing TermsAccepted");
				GvUtils.log("+--------------------------");			
				callGameActivitIntent();
			}else{
				showCertificationFrame();
			}
		}else{
			callGameActivitIntent();
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and every case runs on the UI thread.
	 */
	private final Handler mMessageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {		
			case 10: // MSG_AUTH_EXECPTION_BLOCK
				GvUtils.log("+-------------------------------");
				GvUtils.log("|\tMSG_AUTH_EXECPTION_BLOCK\tAlertDialog "+ msg.arg1);
				GvUtils.log("+-------------------------------");
				// Clears the stored terms acceptance, then shows a dialog that cannot be
				// cancelled, so OK is the only way out and it closes the activity.
				GvProfileData.setAcceptTerms(GvDrmActivity.this,false);
				Dialog alertDialog = new AlertDialog.Builder(GvDrmActivity.this)
				.setTitle("경고")
				.setMessage((String)msg.obj)
				.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						GvDrmActivity.this.finish();
					}
				}).create();	
				alertDialog.setCancelable(false);
				alertDialog.show();
				break;
			case 11: // MSG_AUTH_EXECPTION_PASS
			case 12:	
				GvUtils.log("+-------------------------------");
				GvUtils.log("|DRM\tMSG_AUTH_EXECPTION_PASS\t "+ msg.obj);
				GvUtils.log("+-------------------------------");	
				
				// Unlike case 10, this dialog stays cancelable; dismissing it without OK leaves
				// the activity open and does not launch.
				Dialog alertPassDialog = new AlertDialog.Builder(GvDrmActivity.this)
				.setTitle("경고")
				.setMessage((String)msg.obj)
				.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						callGameActivitIntent();
					}
				}).create();		
				
				alertPassDialog.show();
				
				break;
			case 13: // MSG_AUTH_HIDE_TERMS_FRAME
				GvUtils.log("MSG_AUTH_HIDE_TERMS_FRAME");
				if(drmView != null)
				{
					// INVISIBLE is used rather than GONE, so the hidden layout keeps its space.
					View layout = drmView.findViewById(DrmView.CERTIFIY_SELECT_LAYOUT);		
					layout.setVisibility(View.INVISIBLE);
				}
				break;
			case 17: // MSG_AUTH_HIDE_THANKYOU_FRAME
				GvUtils.log("MSG_AUTH_HIDE_THANKYOU_FRAME");
				if(drmView != null)
				{
					View layout = drmView.findViewById(DrmView.CERTIFIY_MESSAGE_OK_LAYOUT);			
					layout.setVisibility(View.INVISIBLE);
				}
				break;
			case 15: // MSG_AUTH_HIDE_SMS_FRAME
				GvUtils.log("MSG_AUTH_HIDE_SMS_FRAME");
				if(drmView != null)
				{
					View layout = drmView.findViewById(DrmView.CERTIFIY_MESSAGE_YES_NO_LAYOUT);		
					layout.setVisibility(View.INVISIBLE);
				}
				break;	
			case 16: // MSG_AUTH_SHOW_THANKYOU_FRAME
				GvUtils.log("MSG_AUTH_SHOW_THANKYOU_FRAME");
				if(drmView != null)
				{
					GvUtils.log("drmViewxx MSG_AUTH_SHOW_THANKYOU_FRAME");		
					View layout = drmView.findViewById(DrmView.CERTIFIY_MESSAGE_OK_LAYOUT);
					layout.setVisibility(View.VISIBLE);	
					TextView textView = (TextView) drmView.findViewById(DrmView.CERTIFIY_MESSAGE_INFO_TEXT_VIEW);
					textView.setText("감사합니다.\n게임을 시작합니다.");	
					// Setting the same params again requests a new layout, so the changed text is
					// measured.
					textView.setLayoutParams(textView.getLayoutParams());										
				}
				break;
			case 14: // MSG_AUTH_SHOW_SMS_FRAME
				GvUtils.log("MSG_AUTH_SHOW_SMS_FRAME");
				if(drmView != null)
				{
					View layout = drmView.findViewById(DrmView.CERTIFIY_MESSAGE_YES_NO_LAYOUT);
					layout.setVisibility(View.VISIBLE);	
					TextView textView = (TextView) drmView.findViewById(DrmView.CERTIFIY_MESSAGE_SMS_TEXT_VIEW);
					textView.setText("게임빌의 각종 혜택이 담긴 푸시 및 SMS 알림 동의를 하시겠습니까?");		
					textView.setLayoutParams(textView.getLayoutParams());	
				}
				break;	
			case 6: // MSG_LOADING_SHOW
				if(loading!=null){
					GvUtils.log("MSG_LOADING_SHOW");
					try{
						// Exceptions from show and cancel are ignored, so a loading message that
						// arrives while the window cannot take a dialog does not stop the handler.
						loading.setCancelable(true);
						loading.show();
					}catch(Exception e){										
					}					
				}				
				break;
			case 7: // MSG_LOADING_HIDE
				if(loading!=null){
					GvUtils.log("MSG_LOADING_HIDE");
					try{
						loading.cancel();
					}catch(Exception e){					
					}									
				}							
				break;	
			case 18: // MSG_CALL_ACTIVITY
				GvUtils.log("MSG_CALL_ACTIVITY");
				// Same path as the OK button of cases 11 and 12.
				callGameActivitIntent();
				break;
			}
		}		
	};				
}
