/*
 * Builds an image button placed 10 dip in from the top-right corner of a FrameLayout parent, with
 * a normal and a pressed image taken from GvDataManager. It starts invisible, so other code must
 * make it visible, and every tap calls RentevoGift.requestOffer.
 */
package com.rentevo.lib.views;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.nexus2.cpi.RentevoGift;

/**
 * The CPI offer wall button of the overlay frame, at the top right. It starts hidden until
 * GvViewController.showViewById shows it; a tap opens the offer wall.
 */
public class GvCpiOfferButton extends ImageButton {

	public GvCpiOfferButton(Context context) {
		super(context);
		// The 100 by 50 dip size is turned into pixels for this screen's density, e.g. 100 dip
		// becomes 150 px at density 1.5.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getPxFromDip(100),
				getPxFromDip(50));
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = getPxFromDip(10);
		params.topMargin = getPxFromDip(10);
		setLayoutParams(params);

		StateListDrawable temp = new StateListDrawable();
		// The pressed state goes first because a StateListDrawable uses the first state set that
		// matches, and the empty set below matches every state.
		temp.addState(new int[] {android.R.attr.state_pressed}, GvDataManager.shared().getDrawable("cpi_offer_over"));
		temp.addState(new int[] {}, GvDataManager.shared().getDrawable("cpi_offer"));
		setBackgroundDrawable(temp);
		setVisibility(View.INVISIBLE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RentevoGift.requestOffer();
			}
		});
	}

	private int getPxFromDip(int dips) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources()
				.getDisplayMetrics());
	}
}
