/*
 * A transparent FrameLayout that starts invisible and is either a full-width strip or a
 * full-screen layer, chosen by the type passed in; subclasses can read bannerType and use the
 * dip-to-pixel helper.
 */
package com.rentevo.lib.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.rentevo.lib.news.GvNews;

/**
 * Base frame of a news banner address view. Type 2 is a full-width strip tall enough for the
 * 120 dip banner and the 40 dip tab button; any other type covers the whole screen. It starts
 * hidden.
 */
public class GvNewsFrame extends FrameLayout {
	/**
	 * 160 dip, the strip height used for GvNews.NEWS_TYPE_NORMAL, converted to pixels in the
	 * constructor.
	 */
	private static final int STRIP_HEIGHT = 120 + 40;

	protected int bannerType;
	protected boolean needToDisplay;

	public GvNewsFrame(Context context, int type) {
		super(context);
		bannerType = type;
		if(type == GvNews.NEWS_TYPE_NORMAL) {
			setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
					getPxFromDip(STRIP_HEIGHT)));
		} else {
			setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
		}
		setBackgroundColor(Color.TRANSPARENT);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Converts dips to pixels with this view's display density and drops the fraction, e.g. 160
	 * dip at density 1.33 gives 212 px.
	 */
	public int getPxFromDip(int dips) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources()
				.getDisplayMetrics());
	}
}
