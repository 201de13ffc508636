/*
 * Hides the on-screen keyboard by asking the input method service to close input for the window
 * that holds the given view.
 */
package com.pelnevo.bookcollege.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoard {
	static public void hide(Context context, View edittext) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}
}
