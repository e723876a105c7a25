/*
 * The game activity for the global build. Before the parent's onCreate runs, it publishes itself
 * and fills the shared save-directory, version and APK-path fields. It then stacks a full-screen
 * GL view and a text-entry view in one frame, hooks up the view controller and the loading dialog,
 * and starts in-app billing. Activity results go to the billing helper first, and purchase
 * requests pass the current pID to the billing manager.
 */
package com.rentevo.cartoonwars.gunner.global;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.rentevo.cartoonwars.gunner.SharedActivity;
import com.rentevo.gl2.GL2JNIView;
import com.rentevo.lib.utils.GvLoadingDialog;
import com.rentevo.lib.views.GvViewController;
import com.rentevo.nexus2.carrier.play.IabHelper;
import com.rentevo.nexus2.ui.UIEditText;

public class GunnerActivity extends SharedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		myActivity = this;
		// The path is cleared before appending, so a second onCreate replaces it instead of
		// concatenating onto the old one.
		saveDir.setLength(0);
		saveDir.append(getDir("save", MODE_PRIVATE).getAbsolutePath());
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		apkFilePath = getApplicationInfo().sourceDir;
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		setMyView(new GL2JNIView(this));
		frame.addView(myView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		uiEditText = new UIEditText(this);
		frame.addView(uiEditText, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		GvViewController.shared().initialize(this);
		GvViewController.shared().addToTargetViewGroup(frame);
		setContentView(frame);

		progressDialog = new GvLoadingDialog(this);

		// Billing starts in debug mode exactly when the APK's FLAG_DEBUGGABLE bit is set.
		IABManager.getInstance().initialize((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper helper = IABManager.getInstance().getIABHelper();
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void requestPurchaceIAP() {
		IABManager.getInstance().startPurchase(pID);
	}
}
