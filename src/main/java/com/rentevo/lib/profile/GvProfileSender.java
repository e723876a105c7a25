/*
 * Supplies ProfileSender with values gathered through GvUtils and GvProfileData. Each show or hide
 * callback becomes a GvMessageManager message instead of touching views, so whichever handler the
 * manager holds carries out the UI change.
 */
package com.rentevo.lib.profile;

import android.content.Context;

import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.utils.GvUtils;
import com.rentevo.nexus2.xml.ProfileSender;

/**
 * The lib's name for ProfileSender: the values come from the lib's helpers, and the screen is
 * driven by GvMessageManager messages.
 */
public class GvProfileSender extends ProfileSender {

	public void setProfileData(Context context) {
		setProfileData(context, GvUtils.getPhoneNumber(context), GvUtils.getPhoneModel(),
				GvProfileData.getApp_ver(), (byte) GvProfileData.isTermsAccepted(context));
	}

	public void setAdditionalC2dmInfo(Context context, String regId) {
		setAdditionalC2dmInfo(regId, GvUtils.getDeviceID(context), GvUtils.getMacAddress(context),
				GvUtils.getLanguage(context));
	}

	@Override
	public void showLoadingDialog() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_LOADING_SHOW, null, 0, 0);
	}

	@Override
	public void hideLoadingDialog() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_LOADING_HIDE, null, 0, 0);
	}

	@Override
	public void hideCertifiDialog() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_AUTH_HIDE_TERMS_FRAME, null, 0, 0);
	}

	@Override
	public void showSmsDialog() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_AUTH_SHOW_SMS_FRAME, null, 0, 0);
	}

	@Override
	public void hideSmsDialog() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_AUTH_HIDE_SMS_FRAME, null, 0, 0);
	}

	@Override
	public void showThankyou() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_AUTH_SHOW_THANKYOU_FRAME, null, 0, 0);
	}

	@Override
	public void showNetError1() {
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_AUTH_EXECPTION_ERROR, netErrorText(), 0, 0);
	}

	/**
	 * A server exception met on the terms screen (profileState 3) goes to that screen; the rest
	 * is ProfileSender's.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (this.profileState != 3) {
			super.onPostExecute(result);
			return;
		}
		// The loading dialog is hidden first on every terms-screen outcome.
		hideLoadingDialog();
		// A positive ack value means the server answered with an exception. A force_kill of 0 lets
		// the player pass and any other value blocks, and the server's message text goes with
		// either.
		if (this.ack_value > 0) {
			GvMessageManager.shared().sendMessage(this.force_kill == (byte) 0
					? GvMessageManager.MSG_AUTH_EXECPTION_PASS : GvMessageManager.MSG_AUTH_EXECPTION_BLOCK,
					this.exceptoinMessage, 0, 0);
		} else {
			// Without a positive ack, the generic network error text is sent instead.
			showNetError1();
		}
	}
}
