/*
 * Builds a dialog with no title bar whose only content is an indeterminate progress bar.
 */
package com.rentevo.lib.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Untitled dialog showing only a spinner.
 */
public class GvLoadingDialog extends Dialog {

	public GvLoadingDialog(Context context) {
		super(context);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}
