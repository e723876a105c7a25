/*
 * A launcher activity that records this package, a fixed game ID and the global carrier in the
 * profile after the parent's setup. It builds the profile bundle only after those setters run, so
 * the bundle carries their values, and then starts the game activity.
 */
package com.rentevo.cartoonwars.gunner.global;

import android.os.Bundle;

import com.rentevo.lib.GvDrmActivity;
import com.rentevo.lib.profile.GvProfileData;

/**
 * The launcher: sets the profile, then goes on to the game activity (rentevo://<package>),
 * through the terms screen for domestic carriers.
 */
public class DRMLicensing extends GvDrmActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GvProfileData.setComponentName(getPackageName());
		GvProfileData.setGameID(22951);
		GvProfileData.setCarrierId(GvProfileData.CARRIER_ANDROID_GLOBAL);
		GvProfileData.makeProfileBundleData();
		startGameActivity();
	}
}
