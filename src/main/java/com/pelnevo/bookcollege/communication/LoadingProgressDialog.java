/*
 * Builds a loading dialog with a custom style, and createDialog is the only way to get one because
 * the constructor is private. The frame animation on loadingImageView starts once the window gains
 * focus. setMessage depends on the content view that createDialog has already set.
 */
package com.pelnevo.bookcollege.communication;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;

/**
 * 请稍候对话框
 */
public class LoadingProgressDialog extends Dialog {

	private LoadingProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingProgressDialog createDialog(Context context) {
		LoadingProgressDialog dialog = new LoadingProgressDialog(context, R.style.CustomProgressDialog);
		// Must come before setMessage or onWindowFocusChanged, since both look up views in this
		// layout.
		dialog.setContentView(R.layout.loading_progress_dialog);
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 帧动画要在窗口取得焦点后才能启动
		if (hasFocus) {
			((AnimationDrawable) findViewById(R.id.loadingImageView).getBackground()).start();
		}
	}

	public void setMessage(String strMessage) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(strMessage);
	}
}
