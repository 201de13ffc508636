/*
 * A styled dialog that fills its title, message and two button labels, attaches the caller's click
 * listeners, and shows itself inside the constructor.
 */
package com.pelnevo.bookcollege.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;

/**
 * 两个按钮的提示框，创建即显示，按钮事件由调用者处理(含关闭)
 */
public class DialogAlert extends Dialog {

	public DialogAlert(Context context, String title, String message, String leftText, String rightText,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// The CustomDialog style is passed here, before the content is set.
		super(context, R.style.CustomDialog);
		setContentView(R.layout.app_dialog_alert);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		((TextView) findViewById(R.id.dialog_message)).setText(message);
		TextView left = (TextView) findViewById(R.id.left_button);
		TextView right = (TextView) findViewById(R.id.right_button);
		left.setText(leftText);
		right.setText(rightText);
		left.setOnClickListener(leftListener);
		right.setOnClickListener(rightListener);
		// Constructing the object is enough to display it. Callers do not call show() and must
		// dismiss the dialog from their listeners.
		show();
	}
}
