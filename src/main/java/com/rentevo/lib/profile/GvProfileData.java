/*
 * All state is static and shared across the process. makeProfileBundleData lets ProfileData build
 * its bundle and then adds the three expansion values, while setProfileWithBundle reads them back.
 * The two must therefore use the same keys, and the setters must run before the bundle is made.
 * The remaining members are plain static accessors used by the launcher and the profile sender.
 */
package com.rentevo.lib.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.rentevo.nexus2.xml.ProfileData;

/**
 * The lib's name for ProfileData, with the lib's own values. The expansion-file values travel
 * in the profile bundle with the others.
 */
public class GvProfileData extends ProfileData {

	public static char[] bundleData = {};
	public static char[] mnc = {};
	public static char[] mdx = {};
	public static char[] ddx = {};

	private static byte company;
	private static int circleMode;
	private static boolean testServer;
	private static int serverType;
	private static String componentName;
	/**
	 * Stays NONE until setApp_ver runs; isProfileSaved compares it against the stored version.
	 */
	private static String app_ver = "NONE";
	private static byte is_rooting;
	private static String gvNewsParam;
	private static String gvEventParam;
	private static String c2dmCallbackUrl;
	private static String expansionUrl;
	private static String expansionFileName;
	private static long expansionFileSize;

	public static void makeProfileBundleData() {
		ProfileData.makeProfileBundleData();
		// Taken after the parent call has built it, so the expansion keys are added to the
		// finished bundle.
		Bundle bundle = getProfileBundle();
		bundle.putString("expansionUrl", expansionUrl);
		bundle.putString("expansionFileName", expansionFileName);
		bundle.putLong("expansionFileSize", expansionFileSize);
	}

	public static void setProfileWithBundle(Bundle bundle) {
		ProfileData.setProfileWithBundle(bundle);
		// A null bundle leaves the expansion values as they were; a bundle without these keys sets
		// the strings to null and the size to 0.
		if (bundle != null) {
			expansionUrl = bundle.getString("expansionUrl");
			expansionFileName = bundle.getString("expansionFileName");
			expansionFileSize = bundle.getLong("expansionFileSize");
		}
	}

	/**
	 * The same rule as ProfileSender's: the profile was sent for this app version or a later one.
	 */
	public static boolean isProfileSaved(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// A device with no stored version is compared against "0.0.0".
		String profileVersion = prefs.getString("profilVersion", "0.0.0");
		// Both conditions must hold: the profiled flag must be set, and compareTo, a
		// character-by-character string comparison, must not return a positive value. For example,
		// app "1.2.0" against stored "1.3.0" is negative and equal versions give 0, so both count
		// as saved, while "1.4.0" against "1.3.0" gives 1 and does not.
		return prefs.getBoolean("profiled", false) && app_ver.compareTo(profileVersion) < 1;
	}

	public static byte getCompany() {
		return company;
	}

	public static int getCircleMode() {
		return circleMode;
	}

	public static boolean isTestServer() {
		return testServer;
	}

	public static int getServerType() {
		return serverType;
	}

	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String componentName) {
		GvProfileData.componentName = componentName;
	}

	public static String getApp_ver() {
		return app_ver;
	}

	public static void setApp_ver(String app_ver) {
		GvProfileData.app_ver = app_ver;
	}

	public static void setIs_rooting(byte is_rooting) {
		GvProfileData.is_rooting = is_rooting;
	}

	public static String getGvNewsParam() {
		return gvNewsParam;
	}

	public static void setGvNewsParam(String gvNewsParam) {
		GvProfileData.gvNewsParam = gvNewsParam;
	}

	public static void setGvEventParam(String gvEventParam) {
		GvProfileData.gvEventParam = gvEventParam;
	}

	public static void setC2dmCallbackUrl(String c2dmCallbackUrl) {
		GvProfileData.c2dmCallbackUrl = c2dmCallbackUrl;
	}

	public static String getExpansionUrl() {
		return expansionUrl;
	}

	public static void setExpansionUrl(String expansionUrl) {
		GvProfileData.expansionUrl = expansionUrl;
	}

	public static String getExpansionFileName() {
		return expansionFileName;
	}

	public static void setExpansionFileName(String expansionFileName) {
		GvProfileData.expansionFileName = expansionFileName;
	}

	public static long getExpansionFileSize() {
		return expansionFileSize;
	}

	public static void setExpansionFileSize(long expansionFileSize) {
		GvProfileData.expansionFileSize = expansionFileSize;
	}
}
