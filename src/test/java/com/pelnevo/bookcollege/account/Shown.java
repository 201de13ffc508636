/*
 * Static helpers shared by the account tests, all reading Robolectric's record of the latest toast
 * or dialog or acting on a view found by id.
 */
package com.pelnevo.bookcollege.account;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnevo.bookcollege.R;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account screens show: their toasts (NewToast), alert dialogs, and typing/clicking by view id. */
class Shown {

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The text comes from the toast's own layout view toast_txt. The result is null when no
		// toast has been shown yet.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		Dialog d = dialog();
		// Returns null when there is no dialog or it has no dialog_message view, so callers can
		// poll with it safely.
		return d == null || d.findViewById(R.id.dialog_message) == null ? null
				: ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
