/*
 * An EditText that stays GONE until show makes it visible, focuses it and forces the soft keyboard
 * up; hide closes the keyboard and sets the field GONE again.
 */
package com.rentevo.nexus2.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Text field that is hidden until the engine asks for the soft keyboard.
 */
public class UIEditText extends EditText {

	public UIEditText(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		// Focus comes before showSoftInput, which acts on the view that has input focus.
		requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
	}

	public void hide() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		setVisibility(View.GONE);
	}
}
