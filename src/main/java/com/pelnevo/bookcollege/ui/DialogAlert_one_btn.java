/*
 * The single-button form of the alert: it fills the title, message and button label, attaches one
 * listener, and shows itself when constructed.
 */
package com.pelnevo.bookcollege.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;

/**
 * 一个按钮的提示框，创建即显示，按钮事件由调用者处理(含关闭)
 */
public class DialogAlert_one_btn extends Dialog {

	public DialogAlert_one_btn(Context context, String title, String message, String buttonText,
			View.OnClickListener listener) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.app_dialog_alert_one_btn);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		((TextView) findViewById(R.id.dialog_message)).setText(message);
		TextView button = (TextView) findViewById(R.id.btn_confirm);
		button.setText(buttonText);
		// The listener is the only handler on the button, so it must dismiss the dialog itself if
		// that is wanted.
		button.setOnClickListener(listener);
		show();
	}
}
