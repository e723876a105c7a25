/*
 * Builds, entirely in code, a white full-screen panel that stacks three screens on top of each
 * other. The first is a terms screen with a web page from the app's assets, a checkbox and an
 * agree button. The second is a centered message box with one confirm button, and the third is a
 * centered yes/no box. The panel and both boxes start invisible, so showing any of them depends on
 * changing the visibility of the views carrying the id constants below. Agreeing stores acceptance
 * and starts a profile send with "0", the yes button sends with "1", and confirm and no both post
 * message 18 through the message manager. init sets the version label from the server settings.
 */
package com.rentevo.lib.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevo.lib.GvDrmActivity;
import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.lib.profile.GvProfileSender;

public class DrmView extends FrameLayout {

	/**
	 * Ids given to the child layouts so they can be found with findViewById. They are public and
	 * not final, so a new value only affects views built after the change.
	 */
	public static int CERTIFIY_MAIN_LAYOUT = 100;
	public static int CERTIFIY_SELECT_LAYOUT = 101;
	public static int CERTIFIY_MESSAGE_OK_LAYOUT = 102;
	public static int CERTIFIY_MESSAGE_YES_NO_LAYOUT = 103;

	/**
	 * Ids of the text views inside the two message boxes. Nothing in this class sets their text,
	 * so it starts empty and these ids are how the boxes get content.
	 */
	public static int CERTIFIY_MESSAGE_INFO_TEXT_VIEW = 105;
	public static int CERTIFIY_MESSAGE_SMS_TEXT_VIEW = 106;

	/**
	 * Version label at the bottom of the terms screen. It is created in setDrmView during
	 * construction, which is why init can rely on it being non-null.
	 */
	private TextView version;

	public DrmView(final Context context) {
		super(context);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		setLayoutParams(params);

		setId(CERTIFIY_MAIN_LAYOUT);
		// The whole panel starts hidden and appears only when something makes the view with the
		// CERTIFIY_MAIN_LAYOUT id visible.
		setVisibility(View.INVISIBLE);

		// A clickable view consumes its touches, so taps on empty parts of the panel do not fall
		// through to views beneath it.
		setClickable(true);
		setFocusableInTouchMode(true);
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.WHITE);
		ImageView authBg = new ImageView(context);
		// Header strip across the full width (-1 is MATCH_PARENT), 92 dip tall, converted to
		// pixels through getPxFromDip.
		FrameLayout.LayoutParams authBgParam = new FrameLayout.LayoutParams(-1, getPxFromDip(92));
		authBg.setLayoutParams(authBgParam);
		authBg.setBackgroundDrawable(GvDataManager.shared().getDrawable("auth_bg"));

		ImageView authCi = new ImageView(context);
		FrameLayout.LayoutParams authCiParam = new FrameLayout.LayoutParams(getPxFromDip(186),
				getPxFromDip(66));
		authCiParam.gravity = Gravity.TOP | Gravity.LEFT;
		authCiParam.topMargin = getPxFromDip(8);
		authCi.setLayoutParams(authCiParam);
		authCi.setImageDrawable(GvDataManager.shared().getDrawable("auth_ci"));

		WebView termsWebview = new WebView(context);

		// A FrameLayout draws later children on top, so the order here matters. The yes/no box is
		// lowest, then the message box, then the opaque, full-size terms screen, with both header
		// images above everything. While the terms screen is visible it hides both boxes, so
		// showing a box also needs CERTIFIY_SELECT_LAYOUT hidden.
		setSmsMessageView(context);
		setMessageView(context);
		setDrmView(context);
		addView(authBg);
		addView(authCi);
	}

	/**
	 * Builds the terms screen as a vertical stack: title image, terms page, checkbox row, agree
	 * button area and version label. The 96-dip top padding keeps this content just below the
	 * 92-dip header strip, which the constructor adds afterwards on top.
	 */
	private void setDrmView(final Context context) {

		LinearLayout certiSelectLayout = new LinearLayout(context);
		certiSelectLayout.setId(CERTIFIY_SELECT_LAYOUT);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		certiSelectLayout.setLayoutParams(param);

		certiSelectLayout.setPadding(getPxFromDip(14), getPxFromDip(96), getPxFromDip(14),
				getPxFromDip(0));
		certiSelectLayout.setOrientation(LinearLayout.VERTICAL);

		certiSelectLayout.setBackgroundColor(Color.WHITE);

		FrameLayout termsLayout = new FrameLayout(context);
		FrameLayout.LayoutParams termsLayoutParam = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, getPxFromDip(85));
		termsLayoutParam.gravity = Gravity.CENTER;
		termsLayout.setLayoutParams(termsLayoutParam);

		ImageView termsImageView = new ImageView(context);
		FrameLayout.LayoutParams imageViewParam = new FrameLayout.LayoutParams(getPxFromDip(412),
				getPxFromDip(65));
		imageViewParam.gravity = Gravity.CENTER;
		termsImageView.setLayoutParams(imageViewParam);
		termsImageView.setImageDrawable(GvDataManager.shared().getDrawable("auth_tit"));

		termsLayout.addView(termsImageView);
		certiSelectLayout.addView(termsLayout);

		WebView termsWebView = new WebView(context);
		LinearLayout.LayoutParams termsWebViewParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		termsWebViewParam.weight = 1;

		termsWebView.setBackgroundColor(Color.WHITE);
		// Loads the bundled auth_terms.html from the assets folder; the weight of 1 lets the page
		// take the height left over by the fixed-height rows.
		termsWebView.loadUrl("file:///android_asset/auth_terms.html");
		certiSelectLayout.addView(termsWebView, termsWebViewParam);

		LinearLayout termsCheckboxArea = new LinearLayout(context);
		termsCheckboxArea.setOrientation(LinearLayout.HORIZONTAL);

		// Checkbox row: 44 dip tall, with a 17-dip gap below the terms page.
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, getPxFromDip(44));
		param1.gravity = Gravity.TOP | Gravity.LEFT;
		param1.topMargin = getPxFromDip(17);
		termsCheckboxArea.setLayoutParams(param1);

		final ImageButton checkButton = new ImageButton(context);

		FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(getPxFromDip(44),
				getPxFromDip(44));

		param2.gravity = Gravity.TOP | Gravity.LEFT;
		checkButton.setScaleType(ScaleType.FIT_XY);
		checkButton.setLayoutParams(param2);

		Drawable check = GvDataManager.shared().getDrawable("bt_check");
		Drawable uncheck = GvDataManager.shared().getDrawable("bt_uncheck");

		// A state list uses the first entry whose states match. The selected state therefore shows
		// bt_check, and the empty catch-all entry (bt_uncheck) must stay last or it would always
		// win.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_selected }, check);
		sld.addState(new int[] {}, uncheck);
		checkButton.setBackgroundDrawable(sld);
		termsCheckboxArea.addView(checkButton);

		ImageView checkText = new ImageView(context);

		FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams(getPxFromDip(358),
				getPxFromDip(44));
		param3.gravity = Gravity.LEFT | Gravity.BOTTOM;
		param3.topMargin = getPxFromDip(14);
		// The 50-dip left margin places the text image just past the 44-dip checkbox.
		param3.leftMargin = getPxFromDip(50);
		checkText.setLayoutParams(param3);
		checkText.setImageDrawable(GvDataManager.shared().getDrawable("check_text"));

		termsCheckboxArea.addView(checkText, param3);
		certiSelectLayout.addView(termsCheckboxArea);

		FrameLayout agreeButtonLayout = new FrameLayout(context);
		final ImageButton certiButtonYes = new ImageButton(context);

		agreeButtonLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, getPxFromDip(80)));

		// The agree button and its cover both use this 246×65 dip rectangle at the bottom center,
		// so the cover hides the button exactly.
		FrameLayout.LayoutParams param4 = new FrameLayout.LayoutParams(getPxFromDip(246),
				getPxFromDip(65));
		param4.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		certiButtonYes.setScaleType(ScaleType.FIT_XY);
		certiButtonYes.setLayoutParams(param4);

		Drawable agreeNormal = GvDataManager.shared().getDrawable("btt_normal");
		Drawable agreeTouch = GvDataManager.shared().getDrawable("btt_touch");

		StateListDrawable agree = new StateListDrawable();
		agree.addState(new int[] { android.R.attr.state_pressed }, agreeTouch);
		agree.addState(new int[] {}, agreeNormal);
		certiButtonYes.setBackgroundDrawable(agree);
		// Agreeing stores the accepted-terms flag and then starts a profile send with "0". Nothing
		// here hides the panel afterwards.
		certiButtonYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GvProfileData.setAcceptTerms(context, true);
				GvProfileSender profileSender = new GvProfileSender();
				profileSender.setProfileData(context);
				profileSender.execute("0");
			}
		});

		// Covers the agree button until the terms checkbox is selected
		final ImageButton certiButtonYesDisable = new ImageButton(context);
		certiButtonYesDisable.setScaleType(ScaleType.FIT_XY);
		certiButtonYesDisable.setLayoutParams(param4);
		// The agree button is not disabled at construction. Until the checkbox is first tapped,
		// only this cover, added after it and so lying on top, keeps taps from reaching it.
		certiButtonYesDisable.setBackgroundDrawable(GvDataManager.shared().getDrawable("btt_disable"));
		// Tapping the cover shows a dialog titled "Terms agreement" that asks the user to agree to
		// the personal information collection and use notice. The dialog cannot be cancelled with
		// back or an outside tap, and its OK handler does nothing beyond the button's usual
		// dismissal.
		certiButtonYesDisable.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setTitle("약관 동의");
				ad.setMessage("개인정보 수집 및 이용안내에 동의해 주세요");
				ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				AlertDialog adialog = ad.create();
				adialog.setCancelable(false);
				adialog.show();
			}
		});

		agreeButtonLayout.addView(certiButtonYes);
		agreeButtonLayout.addView(certiButtonYesDisable);

		certiSelectLayout.addView(agreeButtonLayout);

		// Each tap flips the checkbox and keeps the agree button and its cover in opposite states.
		// The first tap selects the box, enables agree and hides the cover; the second tap
		// reverses all three.
		checkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkButton.isSelected()) {
					checkButton.setSelected(false);
					certiButtonYes.setEnabled(false);
					certiButtonYesDisable.setVisibility(View.VISIBLE);
				} else {
					checkButton.setSelected(true);
					certiButtonYes.setEnabled(true);
					certiButtonYesDisable.setVisibility(View.INVISIBLE);
				}

			}
		});

		// Placeholder text that init replaces with a server-specific label.
		version = new TextView(context);
		version.setText("V9");
		version.setTextSize(7);
		version.setTextColor(Color.DKGRAY);
		FrameLayout.LayoutParams paramVersion = new FrameLayout.LayoutParams(-2, -2);
		paramVersion.gravity = Gravity.LEFT | Gravity.BOTTOM;
		version.setLayoutParams(paramVersion);
		certiSelectLayout.addView(version);

		addView(certiSelectLayout, param);
	}

	/**
	 * Builds the confirm box: 320×240 dip, centered and hidden. Its message text fills the space
	 * (weight 1) above a 65-dip row holding one centered button.
	 */
	private void setMessageView(final Context context) {

		LinearLayout certiMessageLayout = new LinearLayout(context);
		certiMessageLayout.setId(CERTIFIY_MESSAGE_OK_LAYOUT);

		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getPxFromDip(320),
				getPxFromDip(240));
		param.gravity = Gravity.CENTER;
		certiMessageLayout.setOrientation(LinearLayout.VERTICAL);

		certiMessageLayout.setBackgroundColor(Color.WHITE);
		certiMessageLayout.setVisibility(View.INVISIBLE);

		FrameLayout infoLayout = new FrameLayout(context);
		infoLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		infoLayout.setBackgroundColor(Color.WHITE);

		TextView infoTextView = new TextView(context);

		FrameLayout.LayoutParams infoTextViewParam = new FrameLayout.LayoutParams(-2, -2);
		infoTextViewParam.gravity = Gravity.CENTER;
		infoTextView.setLayoutParams(infoTextViewParam);
		infoTextView.setId(CERTIFIY_MESSAGE_INFO_TEXT_VIEW);

		infoTextView.setTextColor(0xff121212);
		infoTextView.setTextSize(19);
		infoTextView.setGravity(Gravity.CENTER);

		infoLayout.addView(infoTextView);

		LinearLayout.LayoutParams infoLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		infoLayoutParam.weight = 1;

		certiMessageLayout.addView(infoLayout, infoLayoutParam);

		FrameLayout buttonLayout = new FrameLayout(context);
		FrameLayout.LayoutParams buttonLayoutParam = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, getPxFromDip(65));
		buttonLayout.setLayoutParams(buttonLayoutParam);

		FrameLayout.LayoutParams paramButton = new FrameLayout.LayoutParams(getPxFromDip(246),
				getPxFromDip(65));
		paramButton.gravity = Gravity.CENTER;

		ImageButton certiButtonConfirm = new ImageButton(context);
		certiButtonConfirm.setLayoutParams(paramButton);
		Drawable confirmNormal = GvDataManager.shared().getDrawable("btt_confirm");
		Drawable confirmOver = GvDataManager.shared().getDrawable("btt_confirm_over");

		StateListDrawable confirm = new StateListDrawable();
		confirm.addState(new int[] { android.R.attr.state_pressed }, confirmOver);
		confirm.addState(new int[] {}, confirmNormal);
		certiButtonConfirm.setBackgroundDrawable(confirm);
		certiButtonConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts message 18 with null and zero arguments; this box does not hide itself.
				GvMessageManager.shared().sendMessage(18, null, 0, 0);
			}
		});

		buttonLayout.addView(certiButtonConfirm);

		certiMessageLayout.addView(buttonLayout);
		addView(certiMessageLayout, param);
	}

	/**
	 * Builds the yes/no box with the same size and layout as the confirm box, but with two buttons
	 * in the bottom row.
	 */
	private void setSmsMessageView(final Context context) {
		LinearLayout certiSelectLayout = new LinearLayout(context);
		certiSelectLayout.setId(CERTIFIY_MESSAGE_YES_NO_LAYOUT);

		FrameLayout.LayoutParams imageLayoutParam = new FrameLayout.LayoutParams(getPxFromDip(320),
				getPxFromDip(240));
		imageLayoutParam.gravity = Gravity.CENTER;
		certiSelectLayout.setOrientation(LinearLayout.VERTICAL);

		certiSelectLayout.setBackgroundColor(Color.WHITE);
		certiSelectLayout.setVisibility(View.INVISIBLE);

		FrameLayout infoLayout = new FrameLayout(context);
		FrameLayout.LayoutParams infoLayoutParam = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		infoLayout.setLayoutParams(infoLayoutParam);

		infoLayout.setBackgroundColor(Color.WHITE);

		TextView smsTextView = new TextView(context);

		FrameLayout.LayoutParams infoTextViewParam = new FrameLayout.LayoutParams(-2, -2);
		infoTextViewParam.gravity = Gravity.CENTER;
		smsTextView.setLayoutParams(infoTextViewParam);
		smsTextView.setId(CERTIFIY_MESSAGE_SMS_TEXT_VIEW);
		smsTextView.setTextColor(0xff121212);
		smsTextView.setTextSize(19);
		smsTextView.setGravity(Gravity.CENTER);

		infoLayout.addView(smsTextView);

		LinearLayout.LayoutParams infoLayoutParam1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		infoLayoutParam1.weight = 1;

		certiSelectLayout.addView(infoLayout, infoLayoutParam1);

		FrameLayout buttonLayout = new FrameLayout(context);
		LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, getPxFromDip(65));
		buttonLayoutParams.gravity = Gravity.CENTER;
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setBackgroundColor(Color.WHITE);

		ImageButton certiButtonYes = new ImageButton(context);

		FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(getPxFromDip(140),
				getPxFromDip(65));
		param1.gravity = Gravity.CENTER;
		// Both buttons are 140 dip wide and centered, and FrameLayout offsets a centered child by
		// leftMargin minus rightMargin. Yes moves 75 dip right and no moves 75 dip left, so their
		// centers are 150 dip apart, leaving a 10-dip gap between them.
		param1.leftMargin = getPxFromDip(75);
		certiButtonYes.setLayoutParams(param1);

		Drawable yesNormal = GvDataManager.shared().getDrawable("btt_yes");
		Drawable yesOver = GvDataManager.shared().getDrawable("btt_yes_over");

		StateListDrawable yes = new StateListDrawable();
		yes.addState(new int[] { android.R.attr.state_pressed }, yesOver);
		yes.addState(new int[] {}, yesNormal);
		certiButtonYes.setBackgroundDrawable(yes);
		certiButtonYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the agree button, this starts a profile send with "1" and does not set
				// the accepted-terms flag.
				GvProfileSender profileSender = new GvProfileSender();
				profileSender.setProfileData(context);
				profileSender.execute("1");
			}
		});

		Button certiButtonNo = new Button(context);

		FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(getPxFromDip(140),
				getPxFromDip(65));
		param2.gravity = Gravity.CENTER;
		param2.rightMargin = getPxFromDip(75);
		certiButtonNo.setLayoutParams(param2);

		Drawable noNormal = GvDataManager.shared().getDrawable("btt_no");
		Drawable noOver = GvDataManager.shared().getDrawable("btt_no_over");
		StateListDrawable no = new StateListDrawable();
		no.addState(new int[] { android.R.attr.state_pressed }, noOver);
		no.addState(new int[] {}, noNormal);
		certiButtonNo.setBackgroundDrawable(no);
		certiButtonNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts the same message 18 as the confirm button.
				GvMessageManager.shared().sendMessage(18, null, 0, 0);
			}
		});

		buttonLayout.addView(certiButtonNo);
		buttonLayout.addView(certiButtonYes);

		certiSelectLayout.addView(buttonLayout);

		addView(certiSelectLayout, imageLayoutParam);
	}

	/**
	 * All sizes in this view go through GvDrmActivity.getRatioPx, not the platform density
	 * conversion that GvMainFrame uses.
	 */
	public int getPxFromDip(int size) {
		return GvDrmActivity.getRatioPx(size);
	}

	/**
	 * The test-server flag takes precedence over the server type. Otherwise, type 1 gives the IDC
	 * label and any other type gives the AWS label.
	 */
	public void init() {
		if (GvProfileData.isTestServer()) {
			this.version.setText("V9-Test Server-v2.0.63");
		} else {
			if (GvProfileData.getServerType() == 1) {
				this.version.setText("V9-IDC-v2.0.63");
			} else {
				this.version.setText("V9-AWS-v2.0.63");
			}
		}
	}
}
