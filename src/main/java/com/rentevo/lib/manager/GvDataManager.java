/*
 * Gives shared access to PNG images packaged on the classpath and to app-private
 * SharedPreferences, with typed getters and setters for push registration state kept in the
 * PREFS_NAME file. The singleton keeps no state of its own, so each call reads or writes
 * preferences directly, and release only makes the next shared call build a fresh object.
 */
package com.rentevo.lib.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.rentevo.lib.utils.GvUtils;

public class GvDataManager
{
	private static GvDataManager _instance;	
	public static final String STR_CARRIER = "carrier";
	public static final String STR_PHONE_NUMBER = "phoneNumber";
	public static final String STR_ACCEPT_TERMS = "accept_terms";
	public static final String STR_IS_ROOTING = "isRooting";
	public static final String STR_C2DM_CHECKED = "c2dmAccept";
	public static final String STR_PROFILED = "profiled";
	public static final String STR_VERSION = "profilVersion";
	
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String PREFS_SAVE_NAME = "gameSave";
	public static final String PREFS_TORCHWOOD = "checkerData";
	
	/**
	 * Classpath prefix for images: getDrawable turns "logo" into "/assets/logo.png", resolved with
	 * this class's getResourceAsStream.
	 */
	private static String RES_FILE_PATH = "/assets/";

	public static GvDataManager shared() 
	{
		if (_instance == null){
			_instance = new GvDataManager();
		}
		return _instance;
	}	

	public void release() {
		_instance = null;
	}
	
	/**
	 * Returns whatever Drawable.createFromStream yields for that resource stream, with the image
	 * name as the drawable's source name.
	 */
	public Drawable getDrawable(String imgName) {
		return Drawable.createFromStream(getClass()
				.getResourceAsStream(RES_FILE_PATH + imgName + ".png"), imgName);
	}

	/**
	 * Uses the same resource lookup as getDrawable, but decodes through
	 * NinePatchDrawable.createFromStream with no source name.
	 */
	public Drawable getNinePatchDrable(Context context, String imgName) {
		return NinePatchDrawable.createFromStream(getClass()
				.getResourceAsStream(RES_FILE_PATH + imgName + ".png"), null);
	}

	/**
	 * Opens the named preferences file in private mode, so only this app can read it.
	 */
	public SharedPreferences getSharedPreference(Context context, String name){
		return context.getSharedPreferences(name, Activity.MODE_PRIVATE);
	}
	
	/**
	 * Returns a new editor, and nothing is stored until the caller commits or applies it.
	 */
	public SharedPreferences.Editor getSharedPreferenceEditor(Context context, String name){
		return context.getSharedPreferences(name, Activity.MODE_PRIVATE).edit();
	}
	
	public void saveRegistrationId(Context applicationContext,
			String registrationId) {
		GvUtils.log("");
		GvUtils.log("|\tsaveRegistrationId\t ");
		GvUtils.log(registrationId + "");
		GvUtils.log("");

		// Stored under "registrationId" in PREFS_NAME, the key loadRegistrationId reads. commit
		// writes the value before returning.
		SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("registrationId", registrationId);
		editor.commit();
	}

	public String loadRegistrationId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// This is null when nothing has been saved, and the log line then prints the text "null"
		// from string concatenation.
		String registrationId = settings.getString("registrationId", null);

		GvUtils.log("");
		GvUtils.log("|\tloadRegistrationId\t ");
		GvUtils.log(registrationId + "");
		GvUtils.log("");
		return registrationId;
	}

	public boolean isUserAcceptC2dm(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Reads the same "c2dmAccept" key as STR_C2DM_CHECKED and defaults to true, so a user who
		// never set it counts as having accepted.
		return settings.getBoolean("c2dmAccept", true);
	}

	public void setUserAcceptC2dm(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("c2dmAccept", value);
		editor.commit();
	}

	public void setRegisrationIdSent(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("regiSent", value);
		editor.commit();
	}

	public boolean isRegisrationIdSent(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Defaults to false, so a fresh install reports the registration id as not yet sent. The
		// unregistration flag below works the same way under its own key.
		return settings.getBoolean("regiSent", false);
	}

	public void setUnRegisrationSent(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("unregiSent", value);
		editor.commit();
	}

	public boolean isUnregisrationSent(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		return settings.getBoolean("unregiSent", false);
	}

}
