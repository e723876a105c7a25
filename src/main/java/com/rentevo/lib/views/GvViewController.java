/*
 * Keeps one lazily created controller that owns a transparent full-screen frame. initialize builds
 * that frame with an offer button, then banners and other views are added into it, and
 * addToTargetViewGroup attaches it to a host layout. Views inside the frame are found, shown and
 * hidden by id. Apart from addView, the methods that use the frame do not check it for null, so
 * initialize must run first.
 */
package com.rentevo.lib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GvViewController {

	private static GvViewController _instance = null;

	private GvMainFrame mainViewGroup;

	public static final int CPI_OFFER_BUTTON = 1;
	public static final int NEWS_TEXT_IMAGE = 202;

	public static final int NEWS_POS_BOTTOMUP = 1;
	public static final int NEWS_POS_TOPDOWN = 0;
	public static final int NEWS_POS_FULL = -1;

	class GvMainFrame extends FrameLayout {

		public GvMainFrame(Context context) {
			super(context);
			setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			setVisibility(View.VISIBLE);
			setBackgroundColor(Color.TRANSPARENT);
		}

		public int getPxFromDip(int dips) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources()
					.getDisplayMetrics());
		}
	}

	/**
	 * After releaseAll, the next call creates a fresh controller with no frame until initialize
	 * runs again.
	 */
	public static GvViewController shared() {
		if (_instance == null) {
			_instance = new GvViewController();
		}
		return _instance;
	}

	public void initialize(Activity activity) {
		mainViewGroup = new GvMainFrame(activity);
		GvCpiOfferButton button = new GvCpiOfferButton(activity);
		button.setId(CPI_OFFER_BUTTON);
		mainViewGroup.addView(button, button.getLayoutParams());
	}

	public void addBannerAddressId(Activity activity, int addressId, int bannerType, int position) {

		GvNewsAddressView view = new GvNewsAddressView(activity, addressId, bannerType, position);
		mainViewGroup.addView(view, view.getLayoutParams());
	}

	/**
	 * A view can have only one parent, so attaching the frame to a second host without first
	 * removing it throws.
	 */
	public void addToTargetViewGroup(ViewGroup targetViewGroup) {
		targetViewGroup.addView(mainViewGroup, mainViewGroup.getLayoutParams());
	}

	public void addView(int viewId, View view) {
		view.setId(viewId);
		if (mainViewGroup != null)
			mainViewGroup.addView(view, view.getLayoutParams());
	}

	public void hideViewById(int viewId) {
		View v = getView(viewId);
		if (v != null)
			v.setVisibility(View.INVISIBLE);
	}

	public void showViewById(int viewId) {
		View v = getView(viewId);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public View getView(int viewId) {
		return mainViewGroup.findViewById(viewId);
	}

	/**
	 * Drops only the singleton reference; the frame stays attached to any host it was added to.
	 */
	public void releaseAll() {
		_instance = null;
	}
}
