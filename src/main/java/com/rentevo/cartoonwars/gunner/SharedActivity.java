/*
 * Bridges a native game library to the Android UI. Loading the class loads the library. The
 * methods here are callbacks that native code invokes to show dialogs and toasts, play sound, show
 * the keyboard, open web pages and start purchases. Nearly all of them post their work to the
 * static handler or to mHandler, so callers on any thread get UI changes on the handler's thread;
 * getGameDifficulty and showGiftDialog also block the caller on a CountDownLatch until the user
 * taps a button. Push registration keeps its state in the private preference file "MyPrefsFile":
 * no stored id starts registration, a stored but unsent id is uploaded, and the upload-complete
 * message sets the sent flag. Static state such as myActivity, saveDir and the purchase maps is
 * shared by every instance, and myActivity must be non-null before onCreate runs.
 */
package com.rentevo.cartoonwars.gunner;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.cartoonwars.gunner.global.R;
import com.rentevo.gl2.GL2JNIView;
import com.rentevo.lib.GvActivity;
import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.nexus2.cpi.RentevoGift;
import com.rentevo.nexus2.cpi.RentevoGiftListener;
import com.rentevo.nexus2.ui.NeoUIControllerView;
import com.rentevo.nexus2.ui.NexusSound;
import com.rentevo.nexus2.ui.UIEditText;
import com.rentevo.nexus2.xml.NexusTorchwood;
import com.rentevo.nexus2.xml.NexusUtils;
import com.rentevo.nexus2.xml.ProfileData;
import com.rentevo.nexus2.xml.ProfileSender;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gift listener, so a gift payload handed to onGetGift is turned into native award
 * calls.
 */
public class SharedActivity extends GvActivity implements RentevoGiftListener {
	
	static {
		// VERY IMPORTANT : 화일명에서 "lib"만 뺀 이름을 사용한다.
		System.loadLibrary("gameDSO");
		
		// Class.forName initialises JNINatives right after the library above is loaded, so any
		// static setup it has runs with the native symbols present; any failure is rethrown
		// unchecked, which aborts initialisation of this class.
		try {
			Class.forName("com.rentevo.cartoonwars.gunner.JNINatives");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/** Handler Message Code */
	private static final int MSG_DOWNLOAD_SUCCEEDED	= 0;
	/**
	 * What-codes for mHandler. The download codes 0 to 5 are sent by the report* methods; each
	 * value must stay distinct from the C2DM, auth and handleMessage codes below because all of
	 * them share one switch.
	 */
	private static final int MSG_DOWNLOAD_FAILED	= 1;
	private static final int MSG_DOWNLOAD_SHOW		= 2;
	private static final int MSG_DOWNLOAD_START		= 3;
	private static final int MSG_REPORT_PROGRESS	= 4;
	private static final int MSG_REPORT_UNZIPING	= 5;
	
	/**
	 * C2DM codes: 50 carries the new registration id, which mHandler saves and then uploads; 52
	 * sets the sent flag so later launches skip the upload; 51 carries the received message info.
	 */
	private static final int MSG_REPORT_C2DM_REGISTERED	= 50;
	private static final int MSG_REPORT_C2DM_MESSAGE		= 51;
	private static final int MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET = 52;
	
	/** Local Exception Message */
	private static final int MSG_AUTH_EXECPTION_BLOCK		= 10;
	/**
	 * BLOCK shows a non-cancelable warning whose OK finishes the activity; PASS and ERROR share
	 * one warning dialog whose OK only closes it.
	 */
	private static final int MSG_AUTH_EXECPTION_PASS		= 11;
	private static final int MSG_AUTH_EXECPTION_ERROR		= 12;
	
	/**
	 * Sent, without a payload, by the no-argument handleMessage() method.
	 */
	private static final int HANDLE_MESSAGE_TW = 20;
	
	/** InApp Dialogue Handle Message Code */
	private static final int HND_ERR_CHECK_QUERY_COMPLETE = 0x00004000;
	private static final int HND_ERR_CHECK_PURCHASE_COMPLETE = 0x00008000;
	
	/** Network Message Map */
	protected static Map<Integer, String> netMsgMap = new HashMap<Integer, String>(10);
	
	/** Item string Map */
	public static Map<String, String> priceToGoldMap = new HashMap<String, String>(10);
	/**
	 * These maps share one key, the price tier as a string ("1", "5", "10", "30", "50", "100").
	 * Tier "5" maps to "35,000 Gold", to 35000 in the int map, to "4.99" in the dollar map, and to
	 * its store product code; itemCodeToPriceMap is the reverse of priceToItemCodeMap.
	 */
	public static Map<String, String> priceToDollaMap = new HashMap<String, String>(10);
	public static Map<String, String> itemCodeToPriceMap = new HashMap<String, String>(10);
	public static Map<String, String> priceToItemCodeMap = new HashMap<String, String>(10);
	public static Map<String, Integer> priceToGoldIntMap = new HashMap<String, Integer>(10);
	
	/** Item Price / Gold Map */
	static {
		// Every map must hold the same set of tier keys, because showReconfirmDialog looks the
		// same key up in three maps and the purchase flow converts product codes back to tiers;
		// for tier "10" that gives "80,000 Gold" and "9.99".
		priceToGoldMap.put("1", "6,000 Gold");
		priceToGoldMap.put("5", "35,000 Gold");
		priceToGoldMap.put("10", "80,000 Gold");
		priceToGoldMap.put("30", "280,000 Gold");
		priceToGoldMap.put("50", "550,000 Gold");
		priceToGoldMap.put("100", "1,250,000 Gold");
		
		priceToGoldIntMap.put("1", 6000);
		priceToGoldIntMap.put("5", 35000);
		priceToGoldIntMap.put("10", 80000);
		priceToGoldIntMap.put("30", 280000);
		priceToGoldIntMap.put("50", 550000);
		priceToGoldIntMap.put("100", 1250000);
		
		priceToDollaMap.put("1", "0.99");
		priceToDollaMap.put("5", "4.99");
		priceToDollaMap.put("10", "9.99");
		priceToDollaMap.put("30", "29.99");
		priceToDollaMap.put("50", "49.99");
		priceToDollaMap.put("100", "99.99");
		
		priceToItemCodeMap.put("1", "cwgunnerf2p_0.99.");
		priceToItemCodeMap.put("5", "cwgunnerf2p_4.99.");
		priceToItemCodeMap.put("10", "cwgunnerf2p_9.99.");
		priceToItemCodeMap.put("30", "cwgunnerf2p_29.99.");
		priceToItemCodeMap.put("50", "cwgunnerf2p_49.99.");
		priceToItemCodeMap.put("100", "cwgunnerf2p_99.99.");
		
		itemCodeToPriceMap.put("cwgunnerf2p_0.99.", "1");
		itemCodeToPriceMap.put("cwgunnerf2p_4.99.", "5");
		itemCodeToPriceMap.put("cwgunnerf2p_9.99.", "10");
		itemCodeToPriceMap.put("cwgunnerf2p_29.99.", "30");
		itemCodeToPriceMap.put("cwgunnerf2p_49.99.", "50");
		itemCodeToPriceMap.put("cwgunnerf2p_99.99.", "100");
	}
	
	/**
	 * A concurrent map, so threads can add and look up latches by integer key without extra
	 * locking; it is reached through getCountDownLatchMap.
	 */
	protected static ConcurrentMap<Integer, CountDownLatch> countDownLatchMap = new ConcurrentHashMap<Integer, CountDownLatch>();
	
	/**
	 * In-app purchase status flags held in atomics, so the static setters and getters can be used
	 * from native or UI threads without locking.
	 */
	protected static AtomicBoolean inAppPassed		= new AtomicBoolean(false);
	protected static AtomicBoolean inAppQueryDone	= new AtomicBoolean(false);
	protected static AtomicInteger inAppResult		= new AtomicInteger(0);
	
	/**
	 * Volume passed to every playSound call.
	 */
	protected static final int INT_SOUND_VOLUME = 80;
	
	protected static String version = null;
	/**
	 * Set to true just before each path that finishes the activity and again in onDestroy; isExit
	 * reports it.
	 */
	protected static boolean bExit;
	
	protected static GunnerSound sound = new GunnerSound();
	/**
	 * Base directory for save files; deleteSaveFile and the export/import cleanup in
	 * showAlertDialog resolve paths against its current text.
	 */
	protected static StringBuilder saveDir = new StringBuilder();
	
	protected static Handler mNewsHandler = new Handler();
	
	protected static GunnerActivity myActivity = null;
	/**
	 * Created with the no-argument constructor during class initialisation, so it binds to the
	 * Looper of the thread that first initialises the class; every UI runnable posted by the
	 * callbacks runs on that thread.
	 */
	protected static Handler handler = new Handler();
	
	protected UIEditText uiEditText = null;
	protected static ProgressDialog dialog = null;
	/**
	 * Shown and hidden by showLoadingDialog and hideLoadingDialog; both do nothing while it is
	 * null.
	 */
	protected Dialog progressDialog = null;
	
	public static NeoUIControllerView uiViewControll = null;
	
	/**
	 * The GL surface; it is paused and resumed together with the activity and is made focusable
	 * again on each resume.
	 */
	protected GL2JNIView myView = null;
	
	/**
	 * Set to the tier's product code when the user confirms a purchase in showReconfirmDialog,
	 * just before requestPurchaceIAP is called.
	 */
	public static String pID = null;
	
	public static int pIdIndex = -1;
	
	public static String pName = null;
	
	private static int[] gameCodeOne = new int[100];
	private static int[] gameCodeTwo = new int[100];
	private static int[] gameCodeThr = new int[100];
	
	/**
	 * Cleared when a purchase is confirmed and set back to true by onPause.
	 */
	protected static AtomicBoolean bBackKeyEffect = new AtomicBoolean(true);
	
	public static AtomicBoolean bPrepaid = new AtomicBoolean(false);
	/**
	 * Returns the shared activity reference, which is null until it has been assigned.
	 */
	public static GunnerActivity getMyActivity() {
		return myActivity;
	}
	
	public static byte getCompanyCode() {
		return GvProfileData.getCompany();
	}
	
	public static AtomicBoolean getInAppPassed() {
		return inAppPassed;
	}
	
	public static AtomicBoolean getInAppQueryDone() {
		return inAppQueryDone;
	}
	
	public static AtomicInteger getInAppResult() {
		return inAppResult;
	}
	
	public static ConcurrentMap<Integer, CountDownLatch> getCountDownLatchMap() {
		return countDownLatchMap;
	}
	
	public static Map<String, String> getPriceToGoldMap() {
		return priceToGoldMap;
	}

	public static Map<String, Integer> getPriceToGoldIntMap() {
		return priceToGoldIntMap;
	}
	
	public static String getVersion() {
		return version;
	}
	
	public static void setInAppPassed(boolean bResult) {
		inAppPassed.set(bResult);
	}
	
	public static void setInAppQueryDone(boolean bResult) {
		inAppQueryDone.set(bResult);
	}
	
	public static void setInAppResult(int nResult) {
		inAppResult.set(nResult);
	}
	
	/**
	 * Resolves nFileID under saveDir and deletes it; an absent file leaves nothing to do and no
	 * error is raised.
	 */
	public void deleteSaveFile(String nFileID) {
		File f = new File(saveDir.toString(), nFileID);
		if (f.exists()) {
			f.delete();
		}
	}
	
	public String getApkFilePath() {
		return apkFilePath;
	}
	
	public String getDataFile(String nFileID) {
		return saveDir.toString();
	}
	
	/**
	 * Asks the user for a difficulty and returns 0 for EASY, 1 for MEDIUM or 2 for HARD. The
	 * calling thread waits on the latch until a button is pressed, so the method must not be
	 * called on the handler's thread: the posted dialog could never run while that thread is
	 * blocked in await.
	 */
	public int getGameDifficulty() {
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		final AtomicInteger resultInt = new AtomicInteger(0);
		
		SharedActivity.handler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(getMyActivity());
				
				alert.setMessage("Select Game Difficulty?");
				// The dialog cannot be dismissed by back or an outside touch, so only one of the
				// three buttons can release the waiting caller.
				alert.setCancelable(false);
				alert.setPositiveButton("EASY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result is stored before countDown; the latch then makes that store
						// visible to the thread returning from await.
						resultInt.set(0);
						countDownLatch.countDown();
						dialog.dismiss();
					}
				});
				
				alert.setNeutralButton("MEDIUM", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resultInt.set(1);
						countDownLatch.countDown();
						dialog.dismiss();						
					}
				});
				
				alert.setNegativeButton("HARD", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resultInt.set(2);
						countDownLatch.countDown();
						dialog.dismiss();
					}
				});
				
				alert.create();
				alert.show();
			}
			
		});
		// If the wait is interrupted, the stack trace is printed and the method returns whatever
		// resultInt holds at that moment, 0 (EASY) if no button was pressed yet.
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return resultInt.get();
	}
	
	public GL2JNIView getMyView() {
		return myView;
	}
	
	/**
	 * Queues the message on mHandler so the warning dialog is built on mHandler's thread whichever
	 * thread reports the error.
	 */
	public void handleExceptionErrorMessage(String message) {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_AUTH_EXECPTION_ERROR, message));
		}
	}
	
	/**
	 * Uses the BLOCK code, whose dialog closes the activity when OK is pressed.
	 */
	public void handleExceptionMessage(String message) {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_AUTH_EXECPTION_BLOCK, message));
		}
	}
	
	/**
	 * Uses the PASS code, whose dialog has an OK button that only closes it.
	 */
	public void handleExceptionPassMessage(String message) {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_AUTH_EXECPTION_PASS, message));
		}
	}
	
	public void handleMessage() {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, HANDLE_MESSAGE_TW));
		}
	}
	
	/**
	 * uiEditText must be non-null by the time the posted runnable runs, because hide() is called
	 * on it without a check.
	 */
	public void hideKeyboard() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				uiEditText.hide();
			}
		});
	}
	
	/**
	 * Uses hide() rather than dismiss(), so the same dialog object can be shown again by
	 * showLoadingDialog.
	 */
	public void hideLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.hide();
				}
			}
		});
	}
	
	/**
	 * Push setup in three cases: with no stored id a background task asks C2DM to register; with
	 * an id whose sent flag is false the id is uploaded again; with an id already marked sent
	 * nothing happens.
	 */
	@Override
	public void initializeC2dm() {
		String _regiId = loadRegistrationId();
		if (_regiId == null) {
			// Registration runs in the task's background thread; the id comes back later through
			// reportC2dmRegistered, which mHandler turns into a save followed by an upload.
			new C2dmRegisterTask().execute(new Object[] {null});
		} else {
			// The flag is only set when the upload-complete message arrives, so an id whose
			// earlier upload did not complete is sent again on the next call.
			if (!isRegisrationIdSent()) {
				sendRegistraionID(_regiId);
			}
		}
	}

	public boolean isExit() {
		return bExit;
	}

	/**
	 * Returns null until saveRegistrationId has stored an id.
	 */
	public String loadRegistrationId() {
		// Reads the same private preference file that saveRegistrationId and the sent flag use,
		// and prints the value to standard output.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		 String _id = settings.getString(PREF_REG_ID, null);
		 System.out.println("+-------------------------------");
		 System.out.println("|\tloadRegistrationId\t ");
		 System.out.println("|\t_id\t " + _id);
		 System.out.println("+-------------------------------");
		 return _id;
	}
	
	/**
	 * Fills netMsgMap with localised texts for codes -1 to -7 and -15000. myActivity must already
	 * be set because the strings are read through it. Repeated creation overwrites the same eight
	 * keys, so the map keeps eight entries.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		netMsgMap.put(-1, myActivity.getResources().getString(R.string.alert_msg_network_error_1));
		netMsgMap.put(-2, myActivity.getResources().getString(R.string.alert_msg_network_error_2));
		netMsgMap.put(-3, myActivity.getResources().getString(R.string.alert_msg_network_error_3));
		netMsgMap.put(-4, myActivity.getResources().getString(R.string.alert_msg_network_error_4));
		netMsgMap.put(-5, myActivity.getResources().getString(R.string.alert_msg_network_error_5));
		netMsgMap.put(-6, myActivity.getResources().getString(R.string.alert_msg_network_error_6));
		netMsgMap.put(-7, myActivity.getResources().getString(R.string.alert_msg_network_error_7));
		netMsgMap.put(-15000, myActivity.getResources().getString(R.string.alert_msg_network_error_15000));
	}

	@Override
	protected void onDestroy() {
		// bExit is raised first, so code that polls isExit sees the shutdown before sound and
		// native state are torn down.
		bExit = true;
		sound.release();
		
		// The native side is told about the shutdown before the framework's own onDestroy runs.
		JNINatives.nativeOnDestory();
		super.onDestroy();
		
		// The update checker is released once and the field cleared, so a later look at it finds
		// null rather than a released object.
		if (updateChecker != null) {
			updateChecker.releaseAll();
			updateChecker = null;
		}
		
		// shutdownNow cancels the periodic task scheduled at construction and interrupts its
		// thread.
		scheduler.shutdownNow();
		
		// After teardown the package is restarted through ActivityManager.restartPackage.
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.restartPackage(this.getPackageName());
	}
	
	/**
	 * Expects a payload of the form {"gift":[{"name":..,"value":..}, ...]}. Each entry with a
	 * non-blank name and a numeric value is matched by name, and the name "vc1" becomes native
	 * award item 0. For example {"name":" VC1 ","value":" 500 "} trims to "vc1" and 500 and calls
	 * the native award with (0, 500).
	 */
	@Override
	public void onGetGift(JSONObject mJsonGift) {
		JSONArray results = null;
		try {
			// A payload without a "gift" array prints the exception and leaves results null, so
			// nothing is awarded.
			results = mJsonGift.getJSONArray("gift");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if (results != null) {
			String name;
			String value;
			
			try {
				// toString(5) prints the array with an indent of five spaces per level.
				System.out.println("| onGetGift: " + results.toString(5));
				int nLength = results.length();
				for (int i = 0; i < nLength; i++ ) {
					name = results.getJSONObject(i).getString("name");
					value = results.getJSONObject(i).getString("value");
					System.out.println("[RENTEVO CPI] name : " + name);
					System.out.println("[RENTEVO CPI] value : " + value);
					
					try {
						
						if (name != null && value != null && !name.trim().equals("") && 
								!value.trim().equals("")) {
							
							// The name is lowercased and trimmed before matching, so " VC1 " and
							// "vc1" both select item 0.
							name = name.toLowerCase().trim();
							value = value.trim();
							
							int nItemId = -1;
							// A value that is not a whole number, such as "12.5", throws here and
							// the entry is skipped by the empty catch below; the loop goes on with
							// the next entry.
							int nValue = Integer.parseInt(value);
							
							// Names other than "vc1" keep nItemId at -1, so they are read but
							// never awarded.
							if (name.equals("vc1")) {
								nItemId = 0;
							}
							
							if (nItemId != -1) {
								JNINatives.nativeRentevoCPIAward(nItemId, nValue);
							}
						}
					} catch (NumberFormatException e) {
						
					}
				}
			} catch (JSONException e) {
				// A JSONException for any entry, such as a missing "name" or "value", ends the
				// whole loop, so later entries in that payload are not processed.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGetGiftFailed(String result) {
		
	}

	@Override
	protected void onPause() {
		// Restores the back-key flag that a confirmed purchase cleared, so it is true again after
		// the activity leaves the foreground.
		if (!bBackKeyEffect.get()) {
			bBackKeyEffect.set(true);
		}
		
		NexusSound.pauseBGMSound();
		
		// The GL view is paused before the framework's onPause runs.
		if (myView != null) {
			myView.onPause();
		}		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The framework's onResume runs before the GL view resumes, which is the reverse of the
		// order used in onPause.
		super.onResume();
		
		if (myView != null) {
			myView.onResume();
		}
		
		System.out.println("----------------------------------------------------");
		System.out.println("||\t\tonResume -");
		System.out.println("----------------------------------------------------");
		
		NexusSound.resumeBGMSound();
		
		// Focus is requested again on each resume so the GL view receives key and touch input.
		if (myView != null) {
			myView.setFocusableInTouchMode(true);
			myView.setFocusable(true);
		}
	}
	
	public void openRentevoCPIOfferWall() {
		System.out.println("openRentevoCPIOfferWallopenRentevoCPIOfferWall");
		// Asks the gift SDK to open its offer screen.
		RentevoGift.requestOffer();
	}
	
	/**
	 * Runs on the UI thread through runOnUiThread rather than the shared handler. A url with the
	 * store prefix checked below is parsed into an Intent and started as ACTION_VIEW. Any other
	 * url opens in a full-screen, untitled dialog holding a WebView; with url U and params "a=1"
	 * it loads "U?a=1", and blank or null params load U unchanged.
	 */
	public void openUrl(final String url, final String params) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A url that fails to parse is only logged, and no dialog is shown.
				if (url != null && url.startsWith("tstore")) {
					try {
						getMyActivity().startActivity(
								Intent.getIntent(url).setAction(
										Intent.ACTION_VIEW));
						
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} else {
					final Dialog dialog = new Dialog(SharedActivity.myActivity);
					dialog.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_en);
					final WebView webView = (WebView) dialog
							.findViewById(R.id.rankwebview);
					final TextView textView = (TextView) dialog
							.findViewById(R.id.textView3);
					final ProgressBar progBar = (ProgressBar) dialog
							.findViewById(R.id.progressBar1);
					// JavaScript is on, nothing is cached, zoom is allowed, and pages that declare
					// no charset are decoded as EUC-KR.
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setDefaultTextEncodingName("EUC-KR");
					// The progress bar and its label are visible while loading and hidden once
					// progress reaches 100.
					webView.setWebChromeClient(new WebChromeClient() {
						public void onProgressChanged(WebView view,
								int newProgress) {
							if (newProgress == 100) {
								progBar.setWillNotDraw(true);
								progBar.setVisibility(ProgressBar.INVISIBLE);
								textView.setVisibility(TextView.INVISIBLE);
							} else {
								progBar.setWillNotDraw(false);
								progBar.setVisibility(ProgressBar.VISIBLE);
								textView.setVisibility(TextView.VISIBLE);
							}
						}
					});
					
					// Any load error clears the page, shows the poor-signal toast and closes the
					// dialog.
					webView.setWebViewClient(new WebViewClient() {
						public void onReceivedError(WebView view, 
							int errorCode, 
							String description, 
							String failingUrl) {
							
							webView.clearView();
							Toast.makeText(
										myActivity,
										R.string.alert_msg_network_signal_poor, 
										Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
						
						// Links whose scheme does not start with "http" (which also covers https)
						// are started as external activities and close the dialog; returning false
						// keeps http and https links inside the WebView.
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							if (url != null && !url.startsWith("http") && !url.startsWith("https")) {
								try {
									getMyActivity().startActivity(browsableIntent(url));
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
								
								webView.clearView();
								dialog.dismiss();
								return true;
							} else {
								return false;
							}
						}
					});
					// History, form data and cache are cleared before each load, so every dialog
					// starts without state from an earlier page.
					webView.clearHistory();
					webView.clearFormData();
					webView.clearCache(true);
					if (params == null || params.equals("") || params.trim().equals("")) {
						webView.loadUrl(url);
					} else {
						webView.loadUrl(url + "?" + params);
					}
					dialog.show();
				}
			}
		});
	}

	/**
	 * Parses the link with Intent.parseUri, forces ACTION_VIEW and adds CATEGORY_BROWSABLE. It
	 * clears the component and, on API 15 and later where setSelector exists, the selector, so the
	 * intent resolves through browsable intent filters instead of any explicit target written in
	 * the link. Throws URISyntaxException for a link that cannot be parsed.
	 */
	private static Intent browsableIntent(String url) throws URISyntaxException {
		Intent intent = Intent.parseUri(url, 0).setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}
		return intent;
	}

	public void playSound(final int soundID, boolean bRepeat) {
		// Every effect plays at INT_SOUND_VOLUME; bRepeat is passed through unchanged.
		sound.playSound(soundID, INT_SOUND_VOLUME, bRepeat);
	}
	
	private final Runnable dummyCalculator = new Runnable() {
		@Override
		public void run() {
			for (int i=0; i<100; i++) {
				gameCodeOne[i]++;
				gameCodeTwo[i]++;
				gameCodeThr[i]++;
			}
		}
	};
	
	/**
	 * A single-thread scheduler owned by this instance; the task below is scheduled at
	 * construction, first after 1000 ms and then every 100 ms, until onDestroy calls shutdownNow.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private final ScheduledFuture<?> memoryHandle = scheduler.scheduleAtFixedRate(dummyCalculator, 1000, 100, TimeUnit.MILLISECONDS);
	
	static {
		Random rand = new Random();
		for (int i=0; i<100; i++) {
			gameCodeOne[i] = rand.nextInt();
			gameCodeTwo[i] = rand.nextInt();
			gameCodeThr[i] = rand.nextInt();
		}
	}
	
	public void reportC2dmReceived(String[] messageInfo) {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_C2DM_MESSAGE, messageInfo));
		}
	}

	/**
	 * Hands the new registration id to mHandler, which saves it to preferences and then uploads it
	 * on its own thread.
	 */
	public void reportC2dmRegistered(String string) {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_C2DM_REGISTERED, string));
		}
	}

	/**
	 * Once mHandler handles this message, the sent flag is stored, so initializeC2dm stops
	 * uploading the id.
	 */
	public void reportC2dmRegistrationIdUploadComplet() {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET));
		}
	}
	
	/**
	 * Unlike the C2DM reporters, the download reporters send without a null check on mHandler.
	 */
	public void reportFailure() {
		mHandler.sendMessage(Message.obtain(
				mHandler, MSG_DOWNLOAD_FAILED));
	}

	/**
	 * The percentage travels in arg1 of the message; arg2 is 0.
	 */
	public void reportProgress(int percentage) {
		mHandler.sendMessage(Message.obtain(
				mHandler, MSG_REPORT_PROGRESS, percentage, 0));
	}
	
	public void reportShowProgress(String strInfo) {
		mHandler.sendMessage(Message.obtain(
				mHandler, MSG_DOWNLOAD_SHOW, strInfo));
	}
	
	/**
	 * The maximum value travels in arg1, just as the percentage does in reportProgress.
	 */
	public void reportStart(int nMax) {
		mHandler.sendMessage(Message.obtain(
				mHandler, MSG_DOWNLOAD_START, nMax, 0));
	}
	
	public void reportSuccess() {
		mHandler.sendMessage(Message.obtain(
				mHandler, MSG_DOWNLOAD_SUCCEEDED));
	}
	
	public void reportUnziping() {
		mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_UNZIPING));
	}
	
	/**
	 * Called by showReconfirmDialog after pID has been set to the product code, so an override can
	 * read pID to know which tier to buy.
	 */
	public void requestPurchaceIAP() {
		
	}
	
	public void setMyView(GL2JNIView myView) {
		this.myView = myView;
	}
	
	/**
	 * UI CALLBACK
	 * 
	 * 
	 * @param nMsg
	 */
	public void showAlertDialog(final int nMsg) {
		// Code 30 returns before anything is posted when the device runs API 14 or later, so on
		// those devices it shows nothing.
		if (nMsg == 30 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			System.out.println("아이스크림 샌드위치에는 팝업 안띄움 OS Version : " + Build.VERSION.SDK_INT);
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {				
				// Code 13 shows no dialog and only forwards native event 13.
				if (nMsg == 13) {
					JNINatives.nativeOnEvent(13);
				} else {
					// The first switch chooses the texts. Codes it does not list keep the
					// defaults: no title, the message "Warning" and the generic OK and Cancel
					// labels.
					String strTitle = null;
					String strMsg = "Warning";
					String strOk = myActivity.getResources().getString(R.string.alert_msg_ok);
					String strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						
					switch (nMsg) {
					case 0:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_not_enough_gold);
						strOk = myActivity.getResources().getString(R.string.alert_msg_buy_gold);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 1:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_survival_mode);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_survival_mode_warning);
						break;
					case 2:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_game_save);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_saved);
						break;
					case 3:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_full_upgraded);
						break;
					case 4:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_one_weapon);
						break;
					case 5:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_level_one);
						break;
					case 6:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_all_slot_full);
						break;
					case 7:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_quit_game);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_goto_main_menu);
						strOk = myActivity.getResources().getString(R.string.alert_msg_quit);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 8:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_overwrite_saved_game);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_new_game);
						strOk = myActivity.getResources().getString(R.string.alert_msg_start_new_game);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 9:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_overwrite_saved_game);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_change_difficulty);
						strOk = myActivity.getResources().getString(R.string.alert_msg_change);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 10:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_data_initialized);
						break;
					case 11:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_continue_game);
						strOk = myActivity.getResources().getString(R.string.alert_msg_yes);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_no);
						break;
					case 13:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_notice);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_connect_ranking_server);
						strOk = myActivity.getResources().getString(R.string.alert_msg_yes);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_no);
						break;
					case 15:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_quit_game);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_game_really_quit);
						strOk = myActivity.getResources().getString(R.string.alert_msg_quit);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 16:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_quit_game);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_memory_error);
						break;
					case 20:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_export_data);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_export_data_to_server);
						strOk = myActivity.getResources().getString(R.string.alert_msg_export);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 21:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_import_data);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_import_data_from_server);
						strOk = myActivity.getResources().getString(R.string.alert_msg_import);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 22:
						strMsg = myActivity.getResources().getString(R.string.alert_msg_export_successfully);
						strOk = myActivity.getResources().getString(R.string.alert_msg_ok);
						break;
					case 23:
						strMsg = myActivity.getResources().getString(R.string.alert_msg_retrieved_successfully);
						strOk = myActivity.getResources().getString(R.string.alert_msg_ok);
						break;
					case 24:
						strMsg = myActivity.getResources().getString(R.string.alert_msg_restoration_fail);
						strOk = myActivity.getResources().getString(R.string.alert_msg_ok);
						break;
					case 25:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_comment_title);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_review_comment);
						strOk = myActivity.getResources().getString(R.string.alert_msg_comment);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					case 26:
						strMsg = myActivity.getResources().getString(R.string.alert_msg_receive_gift_warning);
						strOk = myActivity.getResources().getString(R.string.alert_msg_ok);
						break;
					case 27:
						strMsg = myActivity.getResources().getString(R.string.alert_msg_not_enough_gold);
						break;
					case 28:
						strMsg = myActivity.getResources().getString(R.string.alert_msg_receive_gift_warning);
						strOk = myActivity.getResources().getString(R.string.alert_msg_ok);
						break;
					case 30:
						strTitle = myActivity.getResources().getString(R.string.alert_msg_quit_game);
						strMsg = myActivity.getResources().getString(R.string.alert_msg_game_really_quit);
						strOk = myActivity.getResources().getString(R.string.alert_msg_quit);
						strCancel = myActivity.getResources().getString(R.string.alert_msg_cancel);
						break;
					}
					
					
					// The second switch picks the presentation. The listed codes become toasts,
					// short for code 2 and long for the others, and code 16 also ends the app.
					// Every other code becomes a dialog.
					switch (nMsg) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 10:
					case 16:
					case 24:
					case 26:
					case 27:
						Toast.makeText(myActivity, strMsg, ((nMsg == 2) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)).show();
						
						if (nMsg == 16) {
							bExit = true;
							myActivity.finish();
						}
						break;
					default:
						// Code 25 uses its own layout with two image buttons: yes sends native
						// event 40 and opens the store page through the native openUrl, and no
						// sends event 41. Both close the dialog, and the break skips the generic
						// dialog below.
						if (nMsg == 25) {
							final Dialog dialog = new Dialog(SharedActivity.myActivity);
			                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			                dialog.setContentView(R.layout.webcomment);
			                dialog.setCancelable(false);
			                
			                ImageButton btnComment = (ImageButton) dialog.findViewById(R.id.webcommentpopupyes);
			                ImageButton btnNo = (ImageButton) dialog.findViewById(R.id.webcommentpopupno);
			                
			        		btnComment.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									JNINatives.nativeOnEvent(40);
									JNINatives.openUrl("https://market.android.com/details?id=com.rentevo.cartoonwars.gunner.global");
									dialog.dismiss();
								}
			        		});
			        		
			        		btnNo.setOnClickListener(new android.view.View.OnClickListener() {
			        			public void onClick(View v) {
			        				JNINatives.nativeOnEvent(41);
			        				dialog.dismiss();
			        			}
			        		});
			                
			        		dialog.show();
			                break;
						}
						AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
						// Only codes 20, 21 and 25 set a title, so the other dialogs show the
						// message alone even when a title string was chosen above.
						if (nMsg == 20 || nMsg == 21 || nMsg == 25) {
							alert.setTitle(strTitle);
						}
						alert.setMessage(strMsg);
						alert.setCancelable(false);
						alert.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The OK actions for each code: 0, 7, 11, 13, 20 and 21 forward a
								// native event (15 for code 0, the code's own number otherwise); 8
								// and 9 open a second confirmation; 15 and 30 end the app; 22 and
								// 23 clean the save directory and then end the app.
								if (nMsg == 0) {
									JNINatives.nativeOnEvent(15);
									dialog.dismiss();
								} else if (nMsg == 7) {
									JNINatives.nativeOnEvent(7);
									dialog.dismiss();
								} else if (nMsg == 8) {
									// Codes 8 and 9 need a second yes before native event 8 or 9
									// fires; the first dialog is dismissed right after the second
									// is shown, and no on the second sends nothing.
									AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
									alert.setMessage(R.string.alert_msg_reconfirm_new_game);
									alert.setCancelable(false);
									alert.setPositiveButton(R.string.alert_msg_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											JNINatives.nativeOnEvent(8);
											dialog.dismiss();
										}
									});
									alert.setNegativeButton(R.string.alert_msg_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									
									alert.create();
									alert.show();
									dialog.dismiss();
								} else if (nMsg == 9) {
									AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
									alert.setMessage(R.string.alert_msg_reconfirm_change_difficulty);
									alert.setCancelable(false);
									alert.setPositiveButton(R.string.alert_msg_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											JNINatives.nativeOnEvent(9);
											dialog.dismiss();
										}
									});
									alert.setNegativeButton(R.string.alert_msg_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									
									alert.create();
									alert.show();
									dialog.dismiss();
								} else if (nMsg == 11) {
									JNINatives.nativeOnEvent(11);
									dialog.dismiss();
								} else if (nMsg == 13) {
									JNINatives.nativeOnEvent(13);
									dialog.dismiss();
								} else if (nMsg == 15) {
									bExit = true;
									myActivity.finish();
								} else if (nMsg == 30) {
									bExit = true;
									myActivity.finish();
								} else if (nMsg == 20) {
									JNINatives.nativeOnEvent(20);
									dialog.dismiss();
								} else if (nMsg == 21) {
									JNINatives.nativeOnEvent(21);
									dialog.dismiss();
								} else if (nMsg == 22) {
									// After a successful export, every regular file directly in
									// saveDir is deleted except uinfo.bz and uinfo.bz2;
									// subdirectories are skipped and left untouched.
									File oldDir = new File(saveDir.toString());
									 if(oldDir.exists() == true) {
		                                 File[] files = oldDir.listFiles();
		                                 for(File file : files) {
		                                         if(file.isDirectory())
		                                                 continue;
		                                         else {
		                                                 String oldName = file.getName();
		                                                 if (!oldName.equals("uinfo.bz") && !oldName.equals("uinfo.bz2")) {
		                                                	 file.delete();
		                                                 }
		                                         }
		                                 }
		                            }
									bExit = true;
									myActivity.finish();
								} else if (nMsg == 23) {
									// After a successful retrieve, only the named profile, basic,
									// level and mmig files (each in its .bz/.bz2 or .v/.v2 form)
									// are kept. For example lev.bz stays and tmp.dat is deleted,
									// and then the app exits.
									File oldDir = new File(saveDir.toString());
									 if(oldDir.exists() == true) {
		                                 File[] files = oldDir.listFiles();
		                                 for(File file : files) {
		                                         if(file.isDirectory())
		                                                 continue;
		                                         else {
		                                                 String oldName = file.getName();
		                                                 if (!oldName.equals("uinfo.bz") && 
		                                                		 !oldName.equals("bsc.bz") &&
		                                                		 !oldName.equals("lev2.bz") &&
		                                                		 !oldName.equals("lev.bz") &&
		                                                		 !oldName.equals("lev_0.bz") &&
		                                                		 !oldName.equals("lev_2.bz") &&
		                                                		 !oldName.equals("uinfo.bz2") && 
		                                                		 !oldName.equals("bsc.bz2") &&
		                                                		 !oldName.equals("lev2.bz2") &&
		                                                		 !oldName.equals("lev.bz2") &&
		                                                		 !oldName.equals("lev_0.bz2") &&
		                                                		 !oldName.equals("lev_2.bz2") &&
		                                                		 !oldName.equals("mmig.v") &&
		                                                		 !oldName.equals("mmig.v2") )
		                                                 {
		                                                	 file.delete();
		                                                 }
		                                         }
		                                 }
		                            }
									bExit = true;
									myActivity.finish();
								} else if (nMsg == 25) {
									//Review Comment
									JNINatives.nativeOnEvent(40);
									JNINatives.openUrl("tstore://PRODUCT_VIEW/0000256717/0");
								}
							}
						});
						
						// A Cancel button is added only for codes that offer a choice; the other
						// dialog codes get a single OK and, being non-cancelable, close only
						// through it.
						if (nMsg == 0 || nMsg == 7 || nMsg == 8 || nMsg == 9 || nMsg == 11 || nMsg == 13
								|| nMsg == 15 || nMsg == 20 || nMsg == 21 || nMsg == 25 || nMsg == 30) {
							alert.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel on code 11 sends native event 12, the opposite of
									// OK's event 11; cancel on code 25 sends event 41, and every
									// other code only closes the dialog.
									if (nMsg == 11) {
										JNINatives.nativeOnEvent(12);
										dialog.dismiss();
									} else {
										if (nMsg == 25) {
											JNINatives.nativeOnEvent(41);
										} 
										dialog.dismiss();
									}
								}
							});
						}
						
						alert.create();
						alert.show();
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Only item type 0 produces a toast, with nValue formatted into the earned-gold text; any
	 * other type is ignored.
	 */
	public void showAwardRentevoCPIDialog(final int nItemType, final int nValue) {
		handler.post(new Runnable() {
			@Override
			public void run() {
								
				switch (nItemType) {
				case 0:
					Toast.makeText(myActivity, myActivity.getResources().getString(R.string.alert_msg_earn_gold_through_rentevo, nValue), Toast.LENGTH_LONG).show();
					break;
					
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Formats nGold into the earned-gold text and shows it as a long toast.
	 */
	public void showAwardTapjoyDialog(final int nGold) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(myActivity, myActivity.getResources().getString(R.string.alert_msg_earn_gold_through_tapjoy, nGold), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Shows the deposit-success text with nGold formatted in, as a long toast.
	 */
	public void showBuyGoldDialog(final int nGold) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(myActivity, myActivity.getResources().getString(R.string.alert_msg_gold_success_deposit, nGold), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void showDummy() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(myActivity, "", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Blocks the calling thread until the user presses OK, so it must not be called on the
	 * handler's thread. When nGold is 0 or less, no message is set and the dialog holds only the
	 * OK button. An interrupted wait prints the trace and returns at once.
	 */
	public void showGiftDialog(final int nGold) {
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
				if (nGold > 0) {
					alert.setMessage(myActivity.getResources().getString(R.string.alert_msg_gift_gold, nGold));
				}
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.alert_msg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						countDownLatch.countDown();
						dialog.dismiss();
					}
				});
				
				alert.create();
				alert.show();
			}
		});
		
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * uiEditText must be set before the posted runnable runs, just as for hideKeyboard.
	 */
	public void showKeyboard() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				uiEditText.show();
			}
		});
	}
	
	public void showLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.show();
				}
			}
		});
	}
	
	/**
	 * Codes with no entry in netMsgMap show nothing. For example -15000 shows its mapped text,
	 * while -8 is silently ignored.
	 */
	public void showNetworkMessage(final int nCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (netMsgMap.containsKey(nCode)) {
					Toast.makeText(myActivity, netMsgMap.get(nCode), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Shows the given text in a non-cancelable dialog whose only button is OK.
	 */
	public void showNetworkMessage(final String nStr) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
				alert.setMessage(nStr);
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.alert_msg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				alert.create();
				alert.show();
			}
		});
	}
	
	/**
	 * iCode becomes the tier key. For iCode 30 the message reads "[280,000 Gold]", a line with the
	 * purchase text formatted with "29.99" and a "?", then the description followed by "280,000
	 * Gold". A code with no tier entry, such as 7, puts the text "null" into the message and
	 * leaves pID null if confirmed.
	 */
	public void showReconfirmDialog(final int iCode) {
		final StringBuffer sPriceBuffer = new StringBuffer().append(iCode);
        
		handler.post(new Runnable() {
			@Override
			public void run() {
				String price = priceToGoldMap.get(sPriceBuffer.toString());
				String sMsg = myActivity.getResources().getString(R.string.alert_msg_purchase_item_for_price, priceToDollaMap.get(sPriceBuffer.toString()));
				String sDetail = myActivity.getResources().getString(R.string.alert_msg_purchase_item_description);
				sMsg = "[" + price + "]\n" + sMsg + "?\n"
						+ sDetail + priceToGoldMap.get(sPriceBuffer.toString());
                    
                    AlertDialog.Builder alterDlg = new AlertDialog.Builder(SharedActivity.getMyActivity());
                    alterDlg.setMessage(sMsg);
                    alterDlg.setCancelable(false);
                    alterDlg.setPositiveButton(R.string.alert_msg_purchase, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    // The back-key flag is cleared for the purchase; onPause sets
                                    // it back to true.
                                    bBackKeyEffect.set(false);
                                    pID = priceToItemCodeMap.get(sPriceBuffer.toString());
                                    requestPurchaceIAP();
                                    dialog.dismiss();
                            }
                    });
                    
                    alterDlg.setNegativeButton(R.string.alert_msg_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                                dialog.dismiss();
                        }
                   });

                    alterDlg.create();
                    alterDlg.show();
			}
		});
	}
	
	/**
	 * Shows the text as a long toast; when _bExit is true it also sets bExit and finishes the
	 * shared activity.
	 */
	public void showToastNExit(final String _msg, final boolean _bExit) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(myActivity, _msg, Toast.LENGTH_LONG).show();
				if (_bExit) {
					bExit = true;
					myActivity.finish();
				}
			}
		});
	}
	
	public void stopBGM() {
		sound.stopBGM();
	}

	public void stopSound() {
		sound.stopSound();
	}
	
	public void vibrate(int _time) {
		sound.vibrate(_time);
	}

	/* C2DM */
	private static final String PREF_REG_ID = "registrationId";
	/**
	 * Preference keys in "MyPrefsFile": the registration id string and the boolean that marks it
	 * as uploaded.
	 */
	private static final String PREF_REGISTER_ID_SENDED = "regiSent";

	private class C2dmRegisterTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			// Register with C2DM off the UI thread
			registerC2DM();
			return null;
		}
	}
	
	/**
	 * The flag reads false until setRegisrationIdSent(true) has been stored.
	 */
	private boolean isRegisrationIdSent() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		return prefs.getBoolean(PREF_REGISTER_ID_SENDED, false);
	}

	/**
	 * Sends the C2DM REGISTER request. The "app" extra is a broadcast PendingIntent, which lets
	 * the service identify this package, and "sender" names the sender account. The result arrives
	 * asynchronously, and reportC2dmRegistered is the entry that stores it.
	 */
	private void registerC2DM() {
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "push@sender.example");
		startService(registrationIntent);
	}

	/**
	 * commit() writes synchronously, so the loadRegistrationId call made right after in mHandler
	 * already sees the new id.
	 */
	private void saveRegistrationId(String _id) {
		System.out.println("+-------------------------------");
		System.out.println("|\tsaveRegistrationId\t ");
		System.out.println("|\t_id\t " + _id);
		System.out.println("+-------------------------------");
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_REG_ID, _id);
		editor.commit();

	}

	/**
	 * Re-reads the stored id rather than trusting regId; with no stored id nothing is sent. The
	 * profile carries the saved phone number, device model, app version and terms flag, plus the
	 * stored id, device id, MAC address and default locale, and the task runs with request type
	 * "3" and regId.
	 */
	private void sendRegistraionID(String regId) {
		String _regiId = loadRegistrationId();
		System.out.println("+-------------------------------");
		System.out.println("|C2DM sendRegistraionID\t\t ");
		System.out.println("|C2DM _regiId " + _regiId);
		System.out.println("+-------------------------------");
		if (_regiId != null) {
			ProfileSender sender = new ProfileSender();
			sender.setProfileData(this, 
					NexusUtils.getSavedPhoneNumber(myActivity), 
					android.os.Build.MODEL,
					SharedActivity.getVersion(), (byte) ProfileData
							.isTermsAccepted(myActivity));
			sender.setAdditionalC2dmInfo(_regiId, NexusUtils
					.getDeviceID(this), NexusUtils.getMacAddress(this),
					Locale.getDefault().toString());
			sender.execute(new String[] { "3", regId });
		}
	}
	
	/**
	 * Stored with commit(), so the flag is on disk before the handler moves on.
	 */
	private void setRegisrationIdSent(boolean is) {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_REGISTER_ID_SENDED, is);
		editor.commit();
	}
	
	/**
	 * Sends the C2DM UNREGISTER request for this package, identified by the same kind of broadcast
	 * PendingIntent used for registration.
	 */
	private void unregisterC2DM() {
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		registrationIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		startService(registrationIntent);

	}

	/**
	 * Returned as is by getApkFilePath.
	 */
	protected String apkFilePath;	
	/**
	 * Starts at the time this instance was constructed.
	 */
	protected long backKeyDownTime = System.currentTimeMillis();
	
	/**
	 * Released and cleared in onDestroy.
	 */
	protected NexusTorchwood updateChecker = null;
	protected ProgressBar loadingBar = null;
	/**
	 * Created while the activity is constructed, so it runs on the main thread's Looper; it drops
	 * every message while myActivity is null.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (myActivity == null) {
				return;
			}
			
			switch (msg.what) {
			case MSG_DOWNLOAD_SUCCEEDED:
				break;
			case MSG_DOWNLOAD_FAILED:
				break;
			case MSG_DOWNLOAD_SHOW:
				break;
			case MSG_DOWNLOAD_START:
				break;
			case MSG_REPORT_PROGRESS:
				break;
			case MSG_REPORT_UNZIPING:
				break;
			case MSG_REPORT_C2DM_REGISTERED:
				System.out.println("+-------------------------------");
				System.out.println("|C2DM\tMSG_REPORT_C2DM_REGISTERD\t ");
				System.out.println("|C2DM\tmsg 1 " + msg.obj);
				System.out.println("+-------------------------------");
				// The id is saved before it is read back and uploaded, so the upload uses the
				// value just committed.
				saveRegistrationId((String) msg.obj);
				sendRegistraionID(loadRegistrationId());
				break;
			case MSG_REPORT_C2DM_MESSAGE:
				break;
			case MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET:
				System.out.println("+-------------------------------");
				System.out.println("|C2DM\tMSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET\t ");
				System.out.println("+-------------------------------");
				// Setting the flag here stops initializeC2dm from uploading the same id again on
				// later launches.
				setRegisrationIdSent(true);
				break;
			case MSG_AUTH_EXECPTION_BLOCK:
				// The BLOCK warning cannot be cancelled, and its OK finishes this activity
				// instance (not myActivity).
				AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
				
				alert.setTitle("경고");
				alert.setMessage((String) msg.obj);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						finish();
					}
				});
				
				AlertDialog dlg = alert.create();
				dlg.setCancelable(false);
				dlg.show();
				break;
			case MSG_AUTH_EXECPTION_PASS:
			case MSG_AUTH_EXECPTION_ERROR:
				// The PASS and ERROR warning keeps the builder's default cancelable setting, and
				// its OK only closes the dialog.
				AlertDialog.Builder alert1 = new AlertDialog.Builder(myActivity);
				
				alert1.setTitle("경고");
				alert1.setMessage((String) msg.obj);
				alert1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				alert1.create().show();
				
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Starts the update check with two URLs: each is read from a JVM system property and falls
	 * back to the built-in default, the first for the XML request and the second for the time
	 * request.
	 */
	@Override
	public void doTorchwood() {
		new NexusTorchwood(this).execute(new String[] {System.getProperty("rentevo.torchwood.getXml", "http://appcop.publisher.example/plugin/cih/getXml.php"), System.getProperty("rentevo.torchwood.getTime", "http://appcop.publisher.example/plugin/cih/getTime.php")});
	}
}
