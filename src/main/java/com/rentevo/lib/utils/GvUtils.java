/*
 * Gathers device, network and locale details for the library and wraps a few platform services.
 * The identifier getters read TelephonyManager, WifiManager and Settings, and replace a missing or
 * short value (fewer than five characters) with "0". getConfig XORs a char array against
 * GvProfileData.bundleData, and sysPropetery and systemProperty use its output as the class and
 * method names for a reflective call. getPhoneNumber depends on getCarrierName through isDomestic,
 * and both phone-number getters also check GvProfileData.getCircleMode(). The only shared mutable
 * state is the logging switch and the tail text that log appends to each message.
 */
package com.rentevo.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.nexus2.xml.Base64Nexus2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * GvUtils Class
 * @description : It is Utility class for common util functionalities even though there are some static variables with for indirect purpose
 */
public class GvUtils {
	
	/**
	 * Placed at the start of every message that log writes.
	 */
	public static final String LIB_VERSION = "v2.0.63";
		
	/**
	 * Off by default, so log writes nothing until setDebugLogEnable(true) is called.
	 */
	private static boolean isLogOn = false;
	/**
	 * Public and initially null, so until a caller assigns it, string concatenation in log inserts
	 * the text "null".
	 */
	public static String tail;
	
	public static final String ROOT_PATH = "/system";
    
    /**
     * The general path of the 'su' file path for a root device on an Android  
     */
    public static final String ROOTING_PATH_1 = "/bin/su";
    public static final String ROOTING_PATH_2 = "/xbin/su";
    public static final String ROOTING_PATH_3 = "/app/SuperUser.apk";
    
    /**
     * The data path of the SuperUser app for a root device on an Android
     */
    public static final String ROOTING_PATH_4 = Environment.getExternalStorageDirectory() + "/data/data/com.noshufou.android.su";
    
    /**
     * Evaluated once, when the class loads; createFiles turns a path list like this into File
     * objects for checkRootingFiles.
     */
    public static String[] RootFilesPath = {  ROOT_PATH + ROOTING_PATH_1, ROOT_PATH + ROOTING_PATH_2, ROOT_PATH + ROOTING_PATH_3,  ROOT_PATH + ROOTING_PATH_4  };
    
    /**
     * This method will get the application related google account
     */
    public static String getGoogleAccount(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        // Asks AccountManager only for accounts of type "com.google".
        final Account deviceAccount[] = accountManager.getAccountsByType("com.google");
        
        if (deviceAccount.length > 0) {
            // Takes the first account in the order AccountManager returns them; returns null when
            // the device has no such account.
            return deviceAccount[0].name;
        } else {
            return null;
        }
    }
    
	public static void setDebugLogEnable(boolean flag) {
		isLogOn = flag;
	}

	public static void log(String szMsg) {
		if(isLogOn) {
			// Uses the fixed tag "#GvLib#", and every message starts with LIB_VERSION followed by
			// tail.
			Log.i("#GvLib#", LIB_VERSION + tail + ">> " + szMsg);
		}
	}
	
	/**
	 * XORs the data with the profile bundle key
	 */
	public static String getConfig(char [] byData) {
		// Null input gives null instead of an exception.
		if(byData != null){
			try{
				char [] bundleBytes = GvProfileData.bundleData;
				int dataLen = byData.length;
				int bundleBytesLen = bundleBytes.length;
				char[] decodedBytes = new char[dataLen];
		
				for (int i=0;i<dataLen;i++) {
					int dec = byData[i];
					// The key repeats across the data. With 5 data chars and a 3-char key, the key
					// indices are 0,1,2,0,1. Because XOR undoes itself, the same call turns
					// encoded data back into plain text and plain text into encoded data.
					int key = bundleBytes[i % bundleBytesLen];
					int res = dec ^ key;
					decodedBytes[i] = (char)(res);
				}
			
				return new String(decodedBytes);
			}catch(Exception e){
				return null;
			}
		}else
			return null;
	}
	
	public static void openUrl(Context context, String url) {
		
		try {
			Intent settingsIntent = Intent.getIntent(url);
			settingsIntent.setAction(Intent.ACTION_VIEW);
			context.startActivity(settingsIntent);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public static byte[] sysPropetery(byte[] byArray) {
		byte [] b = null;
		
		try {
			// The class name comes from decoding GvProfileData.mnc, and trim drops surrounding
			// whitespace. If getConfig returns null, trim throws, the exception is caught, and the
			// method returns null.
			Class c = Class.forName(getConfig(GvProfileData.mnc).trim());
			Class[] carg = new Class[1];
			carg[0] = byte[].class;
            // Looks up a public method by the decoded mdx name that takes exactly one byte[]
            // parameter.
            java.lang.reflect.Method meth = c.getMethod(getConfig(GvProfileData.mdx).trim(), carg);			
			// Passes the Class object as the receiver, which Method.invoke ignores only when the
			// target method is static.
			b = (byte[])meth.invoke(c,new Object[]{byArray});
        } catch (Exception e) {
        	e.printStackTrace();
    	}
		
		return b;
	}
	
	/**
	 * Same lookup as sysPropetery, except that the method name comes from GvProfileData.ddx.
	 */
	public static byte[] systemProperty(byte[] byArray ) {		
		byte [] b = null;		
		try {
			Class c = Class.forName(getConfig(GvProfileData.mnc).trim());
			Class[] carg = new Class[1];
			carg[0] = byte[].class;
            java.lang.reflect.Method meth = c.getMethod(getConfig(GvProfileData.ddx).trim(), carg);			
			b = (byte[])meth.invoke(c,new Object[]{byArray});
        } catch (Exception e) {
        	e.printStackTrace();
    	}
		
		return b;
	}
	
	public static String getSysProperty(String in_str) throws UnsupportedEncodingException {		
		// getBytes uses the platform default charset.
		byte[] byInput = in_str.getBytes();
		
		// If the reflective call fails, sysPropetery returns null and constructing the String
		// throws NullPointerException to the caller.
		return new String(sysPropetery(byInput));
	}
	
	public static String getSystemProperty(String in_str) throws UnsupportedEncodingException {		
		byte[] byInput = in_str.getBytes();
		
		return new String(systemProperty(byInput));
	}
	
	/**
	 * Check to determine whether the "SimState" is called Android player 
	 */
	public static boolean isAndroidPlayer(Context context) {
		boolean bAndPlayer = false;
		
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int nSimState = tManager.getSimState();
		int nPhoneType = tManager.getPhoneType();
		
		// Any one condition is enough. A device with PHONE_TYPE_NONE returns true whatever its SIM
		// state.
		if(nPhoneType == TelephonyManager.PHONE_TYPE_NONE  || nSimState == TelephonyManager.SIM_STATE_UNKNOWN ||
				nSimState == TelephonyManager.SIM_STATE_ABSENT) {
			bAndPlayer = true;
		}
		return bAndPlayer;
	}
	
	public static boolean isDomestic(Context context) {
		// getCarrierName never returns null, so the equals calls below cannot throw.
		String carrierName = getCarrierName(context);
		boolean bDomestic = false; 
		
		log("+-------------------------------");
		log("|\tisDomestic\tCarrier Name = " + carrierName);
		log("+-------------------------------");
		
		// Only these three fixed operator codes count as domestic; anything else, including "0",
		// returns false.
		if(carrierName.equals("45005")) {
			bDomestic = true;
		} else if(carrierName.equals("45008")) {
			bDomestic = true;
		} else if(carrierName.equals("45006")) {
			bDomestic = true;
		}
		return bDomestic;
	}
	
	public static String getOsVersion() {
		// For SDK level 19, for example, the result is "AD OS_19".
		return "AD " + "OS_" + android.os.Build.VERSION.SDK_INT;    
	}
	
	public static String getUDID(Context context) {
		return getDeviceID(context);
	}
	
	public static String getUUID(Context context) {
		return getAndroidID(context);
	}
	
	public static String getPhoneModel() {
		String szPhoneModel = android.os.Build.MODEL;
		
		// Cuts long model names to 20 characters. A 25-character model keeps only its first 20.
		if(szPhoneModel.length() > 20) {
			szPhoneModel = szPhoneModel.substring(0,20); 
		}		
		return szPhoneModel;
	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String szMacAdr = wifi.getConnectionInfo().getMacAddress();
		
		// Values under five characters are treated as unusable, the same way as null.
		if (szMacAdr == null || szMacAdr.length() < 5) {
				szMacAdr = "0";
		}
		return szMacAdr;
	}
	
	/**
	 * Returns the ConnectivityManager type constant of the active network (for example TYPE_WIFI),
	 * not a boolean. Callers compare the result against -1, which means no connected network.
	 */
	public static int isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return network.getType();
		}
		else {
			return -1;
		}
	}
	
	public static String getDeviceID(Context context) {
		String strDeviceID = null;
		
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		strDeviceID = tManager.getDeviceId();
		
		// Uses the same five-character threshold as the other identifier getters.
		if (strDeviceID == null || strDeviceID.length() < 5) {
			strDeviceID = "0";
		}
		
		return strDeviceID;
	}
	
	public static String getLanguage(Context context) {
		String strLanguage = null;
		
		// Gives text such as "en_US".
		strLanguage = Locale.getDefault().toString();
		
		if (strLanguage == null) {
			strLanguage = "0";
		}
		
		return strLanguage;
	}
	
	public static String getLanguageCode() {
		return Locale.getDefault().toString();
	}
	
	public static String getAndroidID(Context context) {
		String szAndroidID = null;
		
		szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
		if (szAndroidID == null || szAndroidID.length() < 5) {
			// Falls back to the telephony device ID, which may itself come back as "0".
			szAndroidID = getDeviceID(context);
		}
		else {
			// One fixed ANDROID_ID value is also replaced by the device ID, in the same way as a
			// missing or short one.
			if (szAndroidID.equals("9774d56d682e549c")) {
				szAndroidID = getDeviceID(context);
			}
		}
        
        return szAndroidID;
        
	}
	
	public static String getTimeZone(Context context) {
		String szTimeZone = null;
		
		Configuration config = new Configuration();
		// Fills a fresh Configuration with the system settings so that its locale can be read.
		Settings.System.getConfiguration(context.getContentResolver(), config);
		
		if (config.locale == null) {
			szTimeZone = "0";
		}
		else {
			// The locale only selects the calendar type. The time zone is still the device
			// default.
			Calendar cal = Calendar.getInstance(config.locale);
			TimeZone tz = cal.getTimeZone();
			
			// Short, non-daylight display name, for example "PST" for America/Los_Angeles.
			szTimeZone = tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
			
			if (szTimeZone == null) {
				szTimeZone = "0";
			}
		}
		
		return szTimeZone;
		
	}
	
	public static String getCarrierName(Context context) {
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String szNetworkOperator = null;

		// Returns the operator code as digits, or an empty string when it is unknown.
		szNetworkOperator = tManager.getNetworkOperator();
		
		if (szNetworkOperator == null) {
			szNetworkOperator = "0";
		}
		else {
			int nLength = szNetworkOperator.length();
			
			// Codes of four characters or fewer, including the empty string, become "0".
			if (nLength > 4) {
				String strMnc = szNetworkOperator.substring(0, 3);
				String strMcc = szNetworkOperator.substring(nLength - 2, nLength);
				
				// Codes starting with "450" keep those three digits plus the last two. "450005"
				// becomes "45005", while "45005" stays unchanged. Codes with other prefixes are
				// returned as they are.
				if (strMnc.equals("450")) {
					szNetworkOperator  = strMnc + strMcc;
				}
			}
			else {
				szNetworkOperator = "0";
			}
		}
		
		return szNetworkOperator;
	}
	
	public static String getOldPhoneNumber(Context context) {
		String szPhoneNumber = null;
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int nLen = 0;
		
		szPhoneNumber = tManager.getLine1Number();
		
		if (szPhoneNumber != null) {
			nLen = szPhoneNumber.length();
		}
		
		// Numbers of ten or more characters that do not start with "01" are rebuilt from their
		// last nine characters. "+821012345678" becomes "01" + "012345678" = "01012345678".
		if (nLen >= 10 && !(szPhoneNumber.substring(0, 2).equals("01"))) {
			szPhoneNumber = "01" + szPhoneNumber.substring(nLen - 9, nLen);
		}
		
		// nLen still holds the original length, so the check applies to the number as it was read,
		// not the rebuilt one.
		if (szPhoneNumber == null || nLen < 5) {
			szPhoneNumber = "0";
		}
		
		//Incircle Mode Check Phone Number
		if (GvProfileData.getCircleMode() == 1) {
			szPhoneNumber = "0";
		}
		
		return szPhoneNumber;
	}
	
	public static String getPhoneNumber(Context context) {
		String szPhoneNumber = null;
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int nLen = 0;
		
		szPhoneNumber = tManager.getLine1Number();
				
		if (szPhoneNumber != null) {
			nLen = szPhoneNumber.length();
		}
		
		if (nLen >= 10 && !(szPhoneNumber.substring(0, 2).equals("01"))) {
			String szFormPhone = null;
			
			int nIndex = -1;
			StringBuffer sbPhone = new StringBuffer();
			
			// Split into the last seven digits and the leading part holding the prefix
			szFormPhone = szPhoneNumber.substring(nLen - 7, nLen);
			// The three-digit prefixes are tried before the two-digit ones, so "010" wins over
			// "10". The two-digit matches get a leading "0" added back.
			String szPrefix = szPhoneNumber.substring(0, nLen - 7);
				
			nIndex = szPrefix.indexOf("010");
				
			// The check is strictly greater than zero, so a match at index 0 does not count. For
			// "1012345678" the prefix is "101", "10" is found at index 0, no rule matches, and the
			// fallback below applies.
			if(nIndex > 0) {
				sbPhone.append(szPrefix.substring(nIndex));
			} else {
				nIndex = szPrefix.indexOf("011");
				if(nIndex > 0) {
					sbPhone.append(szPrefix.substring(nIndex));
				} else {
					nIndex = szPrefix.indexOf("016");
					if(nIndex > 0) {
						sbPhone.append(szPrefix.substring(nIndex));
					} else {
						nIndex = szPrefix.indexOf("017");
						if(nIndex > 0) {
							sbPhone.append(szPrefix.substring(nIndex));
						} else {
							nIndex = szPrefix.indexOf("018");
							if(nIndex > 0) {
								sbPhone.append(szPrefix.substring(nIndex));
							} else {
								nIndex = szPrefix.indexOf("019");
								if(nIndex > 0) {
									sbPhone.append(szPrefix.substring(nIndex));
								} else {
									nIndex = szPrefix.indexOf("10");
									if(nIndex > 0) {
										sbPhone.append("0").append(szPrefix.substring(nIndex));
									} else {
										nIndex = szPrefix.indexOf("11");
										if(nIndex > 0) {
											sbPhone.append("0").append(szPrefix.substring(nIndex));
										} else {
											nIndex = szPrefix.indexOf("16");
											if(nIndex > 0) {
												sbPhone.append("0").append(szPrefix.substring(nIndex));
											} else {
												nIndex = szPrefix.indexOf("17");
												if(nIndex > 0) {
													sbPhone.append("0").append(szPrefix.substring(nIndex));
												} else {
													nIndex = szPrefix.indexOf("18");
													if(nIndex > 0) {
														sbPhone.append("0").append(szPrefix.substring(nIndex));
													} else {
														nIndex = szPrefix.indexOf("19");
														if(nIndex > 0) {
															sbPhone.append("0").append(szPrefix.substring(nIndex));
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
				
			// When nothing matches, nIndex holds the last indexOf result (-1 or 0). Example:
			// "+821012345678" gives the prefix "+82101", "10" is found at index 3, and the result
			// is "0" + "101" + "2345678" = "01012345678".
			if(nIndex > 0) {
				sbPhone.append(szFormPhone);
				szPhoneNumber = sbPhone.toString();
			} else {
				szPhoneNumber = "01" + szPhoneNumber.substring(nLen - 9, nLen);
			}
		}
		
		// A number from a carrier outside the codes in isDomestic is reported as "0" even after it
		// has been reformatted.
		if (szPhoneNumber == null || nLen < 5 || !isDomestic(context)) {
			szPhoneNumber = "0";
		}
		
		//Incircle Mode Check Phone Number
		if (GvProfileData.getCircleMode() == 1) {
			szPhoneNumber = "0";
		}
		
		return szPhoneNumber;
	}
	
	public static String getSimSerialNumber(Context context) {
		String szSimSerialNumber = null;
		
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		szSimSerialNumber = tManager.getSimSerialNumber();
		
		// Same "0" fallback rule as the other identifiers.
		if (szSimSerialNumber == null || szSimSerialNumber.length() < 5) {
			szSimSerialNumber = "0";
		}
	
		return szSimSerialNumber;
	}
	
	public static long getZoneEntry(Context context) {
		long lZipTime = 0;
		
		/* Zip entry timestamp inside the installed APK */
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

			// Opens the installed APK at sourceDir as a zip archive.
			ZipFile zf = new ZipFile(appInfo.sourceDir);
			
			// The entry name is a Base64 constant decoded at run time.
			ZipEntry ze = zf.getEntry(new String(Base64Nexus2.decode("Y2xhc3Nlcy5kZXg=")));
			
			zf.close();
			// The ZipEntry keeps its metadata after the zip is closed. getTime returns epoch
			// milliseconds. A missing entry makes ze null and throws, and that exception, like any
			// I/O error, leaves the result at 0.
			lZipTime = ze.getTime();
		} catch (Exception e) {
		}
		
		return lZipTime;
	}
	
	public static boolean isRooted() {
		return true;
	}
	
	/**
	 * Check that there is the 'su' file on an Android  
	 */
	private static boolean checkRootingFiles(File... files) {
		
		// Stops at the first path that exists and is a regular file. Null entries are skipped,
		// directories never match, and an empty array gives false.
		for(File file : files) {
			if(file != null && file.exists() && file.isFile()) {
				return true;
			}
		}
		
		return false;
	}

	private static File[] createFiles(String[] rootingPaths) {
		
		// One File for each path, in the same order; the array is not checked for null.
		File[] re = new File[rootingPaths.length];
		for(int i = 0; i < rootingPaths.length; i++) {
			re[i] = new File(rootingPaths[i]);
		}
		
		return re;
	}

	/**
	 * Resolves a domain name to its IP address
	 * @param domainName
	 * @return IP from Domain name, or null when the name cannot be resolved
	 */
	public static String getInetHostAddress(String domainName) {
		
		InetAddress inetAddress = null;
        try { 
        	// Performs a blocking DNS lookup, so it belongs off the main thread.
        	inetAddress = InetAddress.getByName(domainName);
        } catch (UnknownHostException e) { 
        	e.printStackTrace();
        }
        
		// Returns the textual IP address, or null when the name cannot be resolved.
		return inetAddress != null ? inetAddress.getHostAddress() : null;
		
	}
	
	/**
	 * Gets the string from byte[] 
	 * @param bytes
	 * @return string from byte[]
	 */
	public static String getStringFromBytes(byte[] bytes) {
		
		int byteLen = bytes.length;
		StringBuffer bufferInfo = new StringBuffer(byteLen);
		for (int i = 0; i < byteLen; ++i) {
			// Appends each byte's signed decimal value with no separator, so {1, -2, 30} becomes
			// "1-230". A null array throws NullPointerException.
			bufferInfo.append(bytes[i]);
		}
		
		return bufferInfo.toString();
		
	}
	
	/**
	 * This method will responible for setting the Local push notification
	 */
	public static void setLocalPushNotification(Context context, int id, String title, String sender, String msg,
			String callback, int sec) {
		
		Intent intent = new Intent("com.rentevo.push.intent.LOCAL");
		// The package-name category limits delivery to receivers that declare this app's package
		// as a category.
		intent.addCategory(context.getPackageName());

		intent.putExtra("title", title);
		intent.putExtra("sender", sender);
		intent.putExtra("msg", msg);
		intent.putExtra("callback", callback);

		// id is the request code that tells alarms apart. Reusing an id replaces the extras of the
		// existing PendingIntent, and setting it again replaces its earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// sec is relative to now, so 60 fires about one minute later. RTC_WAKEUP wakes the device
		// when the alarm fires.
		calendar.add(Calendar.SECOND, sec);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	public static void cancelLocalPushNotification(Context context, int id) {
		// Rebuilds the same action, category and request code used when scheduling. Intent
		// matching ignores extras, so they are not needed here to find the alarm.
		Intent intent = new Intent("com.rentevo.push.intent.LOCAL");
		intent.addCategory(context.getPackageName());

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

    /**
     * Creates the non cancelable alert dialog
     */
    public static AlertDialog getNonCancelalbeAlertDialog(Context context, String title, String message) {
    	
    	AlertDialog.Builder buider = new AlertDialog.Builder(context);
        
        // The Back button cannot close the dialog, so pressing OK or dismissing it are the only
        // ways to leave it.
        buider.setCancelable(false);
        buider.setTitle(title);
        buider.setMessage(message);
        buider.setIcon(android.R.drawable.ic_dialog_alert);
        buider.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				log("|\tsetNeutralButton.  OK");
				// Ends the whole app process, not just the dialog.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
        
        AlertDialog alertDialog = buider.create();
        // The cast requires context to be an Activity; any other Context throws
        // ClassCastException.
        alertDialog.setOwnerActivity((Activity) context);
        alertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				log("|\tsetOnDismissListener.  OK");
				// Any dismissal, including one from code, also ends the process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
        
        return alertDialog;
    }
    
}
