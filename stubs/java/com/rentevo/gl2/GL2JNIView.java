package com.rentevo.gl2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the engine's GL view (a GLSurfaceView driven by libgameDSO): a plain black
 * full-screen view. Nothing renders here, so pausing and resuming have no thread to stop or start.
 */
public class GL2JNIView extends View {

	public GL2JNIView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
