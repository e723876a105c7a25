/*
 * A bare View subclass with no drawing, fields or behaviour beyond View's own.
 */
package com.rentevo.nexus2.ui;

import android.content.Context;
import android.view.View;

public class NeoUIControllerView extends View {

	public NeoUIControllerView(Context context) {
		super(context);
	}
}
