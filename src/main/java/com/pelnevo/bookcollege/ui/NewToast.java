/*
 * Builds toasts from the dialog_new_toast layout. The text-only factory is the base, and the other
 * two call it, then add an icon or change the position.
 */
package com.pelnevo.bookcollege.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;

/**
 * 带图标的自定义Toast
 */
public class NewToast extends Toast {

	public NewToast(Context context) {
		super(context);
	}

	public static NewToast makeText(Context context, String text, int duration) {
		NewToast toast = new NewToast(context);
		// The layout is inflated with no parent and becomes the toast's whole view.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_new_toast, null);
		((TextView) view.findViewById(R.id.toast_txt)).setText(text);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	public static NewToast makeText(Context context, int iconRes, String text, int duration) {
		// Starts from the text-only toast and makes the icon visible; only this factory does so.
		NewToast toast = makeText(context, text, duration);
		ImageView image = (ImageView) toast.getView().findViewById(R.id.toast_image);
		image.setImageResource(iconRes);
		image.setVisibility(View.VISIBLE);
		return toast;
	}

	public static NewToast makeText(Context context, String text, int gravity, int duration) {
		NewToast toast = makeText(context, text, duration);
		// CENTER_HORIZONTAL is always combined with the given vertical gravity. The x offset is 0
		// and the toast's current y offset is kept.
		toast.setGravity(gravity | Gravity.CENTER_HORIZONTAL, 0, toast.getYOffset());
		return toast;
	}
}
