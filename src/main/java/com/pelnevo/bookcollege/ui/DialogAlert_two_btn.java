/*
 * A two-button alert that inherits all its behaviour from DialogAlert and adds nothing.
 */
package com.pelnevo.bookcollege.ui;

import android.content.Context;
import android.view.View;

/**
 * 两个按钮的提示框，与DialogAlert相同
 */
public class DialogAlert_two_btn extends DialogAlert {

	public DialogAlert_two_btn(Context context, String title, String message, String leftText, String rightText,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// All arguments are passed on unchanged, so the dialog is already showing when this
		// returns.
		super(context, title, message, leftText, rightText, leftListener, rightListener);
	}
}
