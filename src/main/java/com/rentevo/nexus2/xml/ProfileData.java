/*
 * Keeps one process-wide profile in static fields: sale and trial codes, device strings, a carrier
 * id and per-carrier IDs. Values arrive either one at a time through the setters or all at once
 * from a Bundle in setProfileWithBundle. makeProfileBundleData copies the current fields into a
 * new Bundle under the same keys that setProfileWithBundle reads, so the two methods round-trip.
 * getProfileBundle returns null until makeProfileBundleData has run, and a stale snapshot after
 * later setter calls. A terms-accepted flag is kept apart from the bundle, in SharedPreferences.
 */
package com.rentevo.nexus2.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * Holds the profile values shared through a Bundle. After changing values with
 * the setters, call makeProfileBundleData() to rebuild the profile bundle.
 */
public class ProfileData {

	/**
	 * Snapshot built only by makeProfileBundleData; the setters do not update it.
	 */
	private static Bundle profileBundle;

	/**
	 * Carrier ids for carrierId, typed short to match the Bundle putShort/getShort calls.
	 */
	public static final short CARRIER_SKT = 1;
	public static final short CARRIER_KT = 2;
	public static final short CARRIER_LGU = 3;

	public static final short CARRIER_IOS_KR = 4;
	public static final short CARRIER_ANDROID_KR = 5;
	public static final short CARRIER_IOS_GLOBAL = 6;
	public static final short CARRIER_ANDROID_GLOBAL = 7;

	/**
	 * Values for saleCode.
	 */
	public static final byte SALE_CODE_ANDROID_PLUS = 10;
	public static final byte SALE_CODE_ANDROID_FREE = 14;

	private static int gameID = 0;
	private static byte saleCode = 0;
	private static byte trialCode = 0;
	private static String mcid = "NONE";
	/**
	 * Built from the SDK level, so SDK 30 gives "AD OS_30"; setProfileWithBundle with a non-null
	 * bundle replaces it.
	 */
	private static String osVersion = "AD OS_" + Build.VERSION.SDK_INT;
	private static String deviceType = "AD Default";
	private static String deviceToken = "NONE";
	private static String flurryApiKey = null;
	/**
	 * Starts at 0, which matches none of the CARRIER_ constants until it is set.
	 */
	private static short carrierId;

	private static String sktAID = null;
	private static String ktCID = null;
	private static String ktAID = null;
	private static String lguARMID = null;
	private static String lguAppID = null;

	/**
	 * Read and written through isUsingNetworkEncryption and setUsingNetworkEncryption, and carried
	 * in the bundle under the key "isUsingBase64".
	 */
	private static boolean isUsingBase64 = false;
	private static boolean isProfileSent = false;

	/**
	 * Prints the value to standard output on every call.
	 */
	public static int getGameID() {
		System.out.println("+-------------------------------");
		System.out.println("|get gameID\t\t " + gameID);
		System.out.println("+-------------------------------");
		return gameID;
	}

	public static byte getSaleCode() {
		return saleCode;
	}

	public static byte getTrialCode() {
		return trialCode;
	}

	public static String getMcid() {
		return mcid;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getDeviceType() {
		return deviceType;
	}

	public static String getDeviceToken() {
		return deviceToken;
	}

	public static String getFlurryApiKey() {
		return flurryApiKey;
	}

	public static short getCarrierId() {
		return carrierId;
	}

	public static String getSktAID() {
		return sktAID;
	}

	public static String getKtCID() {
		return ktCID;
	}

	public static String getKtAID() {
		return ktAID;
	}

	public static String getLguARMID() {
		return lguARMID;
	}

	public static String getLguAppID() {
		return lguAppID;
	}

	public static Bundle getProfileBundle() {
		return profileBundle;
	}

	public static boolean isProfileSent() {
		return isProfileSent;
	}

	/**
	 * A null bundle leaves every field as it was and only prints it. A non-null bundle overwrites
	 * every field, and absent keys fall back as follows: strings become null and so replace
	 * defaults such as "NONE", gameID becomes 22951, saleCode 0, trialCode 11, carrierId 0 and
	 * both flags false.
	 */
	public static void setProfileWithBundle(Bundle bundle) {
		if (bundle != null) {
			gameID = bundle.getInt("gameID", 22951);
			saleCode = bundle.getByte("saleCode", (byte) 0);
			trialCode = bundle.getByte("trialCode", (byte) 11);
			mcid = bundle.getString("mcid");
			osVersion = bundle.getString("osVersion");
			deviceType = bundle.getString("deviceType");
			deviceToken = bundle.getString("deviceToken");
			flurryApiKey = bundle.getString("flurryApiKey");
			carrierId = bundle.getShort("carrierId");
			sktAID = bundle.getString("sktAID");
			ktCID = bundle.getString("ktCID");
			ktAID = bundle.getString("ktAID");
			lguARMID = bundle.getString("lguARMID");
			lguAppID = bundle.getString("lguAppID");
			isUsingBase64 = bundle.getBoolean("isUsingBase64");
			isProfileSent = bundle.getBoolean("isProfileSent");
		}

		// Runs whether or not a bundle was given, and prints every field, deviceToken and
		// flurryApiKey among them.
		System.out.println("+-------------------------------");
		System.out.println("|\tsetProfileWithBundle\t ");
		System.out.println("|\tgameID\t " + gameID);
		System.out.println("|\tsaleCode\t " + saleCode);
		System.out.println("|\ttrialCode\t " + trialCode);
		System.out.println("|\tmcid\t " + mcid);
		System.out.println("|\tosVersion\t " + osVersion);
		System.out.println("|\tdeviceType\t " + deviceType);
		System.out.println("|\tdeviceToken\t " + deviceToken);
		System.out.println("|\tflurryApiKey\t " + flurryApiKey);
		System.out.println("|\tcarrierId\t " + carrierId);
		System.out.println("|\tsktAID\t " + sktAID);
		System.out.println("|\tktCID\t " + ktCID);
		System.out.println("|\tktAID\t " + ktAID);
		System.out.println("|\tlguARMID\t " + lguARMID);
		System.out.println("|\tlguAppID\t " + lguAppID);
		System.out.println("|\tisUsingBase64\t " + isUsingBase64);
		System.out.println("|\tisProfileSent\t " + isProfileSent);
		System.out.println("+-------------------------------");
	}

	/**
	 * Prints the new value before storing it.
	 */
	public static void setGameID(int gameID) {
		System.out.println("+-------------------------------");
		System.out.println("|set gameID\t\t " + gameID);
		System.out.println("+-------------------------------");
		ProfileData.gameID = gameID;
	}

	public static void setSaleCode(byte saleCode) {
		ProfileData.saleCode = saleCode;
	}

	public static void setTrialCode(byte trialCode) {
		ProfileData.trialCode = trialCode;
	}

	public static void setMcid(String mcid) {
		ProfileData.mcid = mcid;
	}

	public static void setOsVersion(String osVersion) {
		ProfileData.osVersion = osVersion;
	}

	public static void setDeviceType(String deviceType) {
		ProfileData.deviceType = deviceType;
	}

	public static void setDeviceToken(String deviceToken) {
		ProfileData.deviceToken = deviceToken;
	}

	public static void setFlurryApiKey(String flurryApiKey) {
		ProfileData.flurryApiKey = flurryApiKey;
	}

	public static void setCarrierId(short carrierId) {
		ProfileData.carrierId = carrierId;
	}

	public static void setSktAID(String sktAID) {
		ProfileData.sktAID = sktAID;
	}

	public static void setKtCID(String ktCID) {
		ProfileData.ktCID = ktCID;
	}

	public static void setKtAID(String ktAID) {
		ProfileData.ktAID = ktAID;
	}

	public static void setLguARMID(String lguARMID) {
		ProfileData.lguARMID = lguARMID;
	}

	public static void setLguAppID(String lguAppID) {
		ProfileData.lguAppID = lguAppID;
	}

	/**
	 * Builds a new Bundle instead of reusing the old one, so keys from an earlier snapshot cannot
	 * carry over. Any caller still holding the previous Bundle sees it emptied by clear().
	 */
	public static void makeProfileBundleData() {
		if (profileBundle != null) {
			profileBundle.clear();
			profileBundle = null;
		}
		profileBundle = new Bundle();

		// Each key must match the key read in setProfileWithBundle, or the value is lost on the
		// way back.
		profileBundle.putInt("gameID", gameID);
		profileBundle.putByte("saleCode", saleCode);
		profileBundle.putByte("trialCode", trialCode);
		profileBundle.putString("mcid", mcid);
		profileBundle.putString("osVersion", osVersion);
		profileBundle.putString("deviceType", deviceType);
		profileBundle.putString("deviceToken", deviceToken);
		profileBundle.putString("flurryApiKey", flurryApiKey);
		profileBundle.putShort("carrierId", carrierId);
		profileBundle.putString("sktAID", sktAID);
		profileBundle.putString("ktCID", ktCID);
		profileBundle.putString("ktAID", ktAID);
		profileBundle.putString("lguARMID", lguARMID);
		profileBundle.putString("lguAppID", lguAppID);
		profileBundle.putBoolean("isUsingBase64", isUsingBase64);
		profileBundle.putBoolean("isProfileSent", isProfileSent);
	}

	public static void setProfileSent(boolean isProfileSent) {
		ProfileData.isProfileSent = isProfileSent;
	}

	/**
	 * Returns the isUsingBase64 flag under another name.
	 */
	public static boolean isUsingNetworkEncryption() {
		return isUsingBase64;
	}

	public static void setUsingNetworkEncryption(boolean isUsingBase64) {
		ProfileData.isUsingBase64 = isUsingBase64;
	}

	/**
	 * Uses commit(), so the value has been written to storage when this method returns.
	 */
	public static void setAcceptTerms(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("accept_terms", value);
		editor.commit();
	}

	/**
	 * Returns 1 when the stored flag is true and 0 otherwise, including when setAcceptTerms has
	 * never run, because the default is false.
	 */
	public static int isTermsAccepted(Context context) {
		SharedPreferences pref = context.getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);

		if (pref.getBoolean("accept_terms", false) == true) {
			return 1;
		} else {
			return 0;
		}

	}

}
